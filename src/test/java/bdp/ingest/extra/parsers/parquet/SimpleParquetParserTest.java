/*
 * Writes a 500-row Parquet file into a temporary folder and checks that the simple Parquet parser
 * returns every row with typed values. The stream handed to the parser is empty, so the rows can
 * only come from the file written into the folder given as ingest-proc-path. A second part
 * installs a counting local file system through a Hadoop resource file and checks that repeated
 * parses do not each make a new FileSystem instance. Parsing with a plain FileInfo must fail.
 */
package bdp.ingest.extra.parsers.parquet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import bdp.ingest.api.Parser;
import bdp.ingest.api.model.FileInfo;
import bdp.ingest.api.model.Record;
import bdp.ingest.service.core.parse.InternalFileInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.LocalFileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.parquet.example.data.Group;
import org.apache.parquet.example.data.simple.SimpleGroupFactory;
import org.apache.parquet.hadoop.ParquetWriter;
import org.apache.parquet.hadoop.example.ExampleParquetWriter;
import org.apache.parquet.hadoop.metadata.CompressionCodecName;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.MessageTypeParser;
import org.calrissian.mango.collect.CloseableIterator;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SimpleParquetParserTest {

    private static final int ROWS = 500;

    @Rule
    public TemporaryFolder proc = new TemporaryFolder();

    /** Counts the local FileSystem instances that Hadoop makes once a test names it as fs.file.impl. */
    public static class CountingFileSystem extends LocalFileSystem {
        /**
         * Static and never reset, so it counts instances across every parse in the JVM; Hadoop
         * creates the class by name through the public no-argument constructor.
         */
        static final AtomicInteger CREATED = new AtomicInteger();

        public CountingFileSystem() {
            CREATED.incrementAndGet();
        }
    }

    /**
     * Each call builds a new parser; hadoopResources are Hadoop configuration files to load, none
     * by default.
     */
    private Parser<Record> parser(String... hadoopResources) {
        Map<String, Object> config = new HashMap<>();
        config.put("use-local", true);
        config.put("ingest-proc-path", proc.getRoot().getAbsolutePath());
        config.put("hdfs-resources-config", Arrays.asList(hadoopResources));
        return new SimpleParquetParser().setConfig(config);
    }

    @Test
    public void readsEveryRowOfEveryRowGroup() throws Exception {
        MessageType schema = MessageTypeParser.parseMessageType("message row { required binary name (UTF8); "
                + "required binary kind (UTF8); required int32 n; optional int64 big; required double d; "
                + "required float f; required boolean ok; }");
        File file = new File(proc.getRoot(), "rows.parquet");
        SimpleGroupFactory groups = new SimpleGroupFactory(schema);
        // A 2048-byte row group and 512-byte pages are small against 500 rows of seven columns, so
        // the rows span several row groups and pages that the parser must move across.
        try (ParquetWriter<Group> writer = ExampleParquetWriter.builder(new Path(file.toURI())).withType(schema)
                .withCompressionCodec(CompressionCodecName.SNAPPY).withRowGroupSize(2048).withPageSize(512)
                .withConf(new Configuration()).build()) {
            for (int i = 0; i < ROWS; i++) {
                Group row = groups.newGroup().append("name", "row" + i).append("kind", i % 2 == 0 ? "even" : "odd")
                        .append("n", i).append("d", i / 2.0).append("f", (float) i).append("ok", i % 2 == 0);
                // Every row whose index is divisible by 3 leaves the optional big unset, as rows
                // 0, 3 and 6 do.
                if (i % 3 != 0) {
                    row.append("big", 10_000_000_000L + i);
                }
                writer.write(row);
            }
        }

        List<Record> records = new ArrayList<>();
        try (CloseableIterator<Record> it = parser().parse(new ByteArrayInputStream(new byte[0]),
                new InternalFileInfo("upload/rows.parquet", "rows.parquet"))) {
            it.forEachRemaining(records::add);
        }

        assertEquals(ROWS, records.size());
        for (int i = 0; i < ROWS; i++) {
            Record record = records.get(i);
            assertEquals("row" + i, only(record, "name"));
            assertEquals(i % 2 == 0 ? "even" : "odd", only(record, "kind"));
            // The int32 column comes back as a long.
            assertEquals((long) i, only(record, "n"));
            // An unset optional value comes out as the string null, not a Java null; row 1 holds
            // 10000000001.
            assertEquals(i % 3 == 0 ? "null" : 10_000_000_000L + i, only(record, "big"));
            assertEquals(i / 2.0, only(record, "d"));
            assertEquals((float) i, only(record, "f"));
            assertEquals(i % 2 == 0, only(record, "ok"));
        }

        // Parsing more files makes no new FileSystem instances, which nothing would close.
        File site = proc.newFile("counting-site.xml");
        // The resource file sets fs.file.impl to the counting class, so each local FileSystem
        // Hadoop creates for this parser raises the counter.
        Files.write(site.toPath(), ("<configuration><property><name>fs.file.impl</name><value>"
                + CountingFileSystem.class.getName() + "</value></property></configuration>").getBytes(StandardCharsets.UTF_8));
        Parser<Record> counted = parser(site.getAbsolutePath());
        // Each iterator is closed after one row, before the file has been read through, and the
        // two parses together must make at most one instance.
        for (int i = 0; i < 2; i++) {
            try (CloseableIterator<Record> it = counted.parse(new ByteArrayInputStream(new byte[0]),
                    new InternalFileInfo("upload/rows.parquet", "rows.parquet"))) {
                assertEquals("row0", only(it.next(), "name"));
            }
        }
        assertTrue(CountingFileSystem.CREATED.get() <= 1);
    }

    /**
     * Asserts the field holds exactly one value and returns it.
     */
    private static Object only(Record record, String field) {
        assertEquals(1, record.getData().get(field).size());
        return record.getData().get(field).iterator().next();
    }

    @Test
    public void plainFileInfoIsRefused() {
        // A plain FileInfo, not an InternalFileInfo, is refused with IllegalStateException when
        // parse is called.
        assertThrows(IllegalStateException.class,
                () -> parser().parse(new ByteArrayInputStream(new byte[0]), new FileInfo("rows.parquet")));
    }
}
