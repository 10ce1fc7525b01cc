/*
 * Reads Parquet files row by row and turns each row into a Record keyed by field name. setConfig
 * derives the file-system scheme, the processing directory and the Hadoop configuration. parseRaw
 * uses these to locate the file by the unique name in an InternalFileInfo. ParquetRecordReader
 * loads one row group at a time and builds one ColumnReader per column. Each ColumnReader decodes
 * that column's dictionary and data pages and reports nulls through definition levels. Only flat
 * schemas of primitive, non-repeated fields can be read; other shapes fail when a row is read.
 */
package bdp.ingest.extra.parsers.parquet;

import bdp.ingest.api.Parser;
import bdp.ingest.api.model.FileInfo;
import bdp.ingest.api.model.Record;
import bdp.ingest.parsers.util.IngestInfoParser;
import bdp.ingest.service.core.parse.InternalFileInfo;
import bdp.ingest.transforms.common.TransformUtilities;

import com.beust.jcommander.internal.Lists;
import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.parquet.column.ColumnDescriptor;
import org.apache.parquet.column.Dictionary;
import org.apache.parquet.column.Encoding;
import org.apache.parquet.column.ValuesType;
import org.apache.parquet.column.page.DataPage;
import org.apache.parquet.column.page.DataPageV1;
import org.apache.parquet.column.page.DictionaryPage;
import org.apache.parquet.column.page.PageReadStore;
import org.apache.parquet.column.page.PageReader;
import org.apache.parquet.column.values.ValuesReader;
import org.apache.parquet.format.converter.ParquetMetadataConverter;
import org.apache.parquet.hadoop.ParquetFileReader;
import org.apache.parquet.hadoop.metadata.BlockMetaData;
import org.apache.parquet.hadoop.metadata.ParquetMetadata;
import org.apache.parquet.io.api.Binary;
import org.apache.parquet.schema.MessageType;
import org.apache.parquet.schema.OriginalType;
import org.apache.parquet.schema.Type;
import org.calrissian.mango.collect.AbstractCloseableIterator;
import org.calrissian.mango.collect.CloseableIterator;

public final class SimpleParquetParser extends IngestInfoParser<Record> {

    public static final String BDP_INGEST_PROC_PATH_TAG = "ingest-proc-path";

    public static final String BDP_HDFS_RESOURCES_PATH_TAG = "hdfs-resources-config";
    public static final String USE_LOCAL_TAG = "use-local";

    private String fileSystemScheme = "";
    /**
     * Paths.get joins the parts and collapses the doubled separator, giving /bdp-ingest/sys/proc.
     */
    private String ingestProcPath = Paths.get("/bdp-ingest", "/sys/proc").toString();
    private boolean useLocalFileSystem = false;
    /**
     * Resources from the config are added to this single instance, so repeated setConfig calls
     * accumulate them rather than replacing them.
     */
    private Configuration hadoopConfiguration;
    
    public SimpleParquetParser(){
        hadoopConfiguration = new Configuration();
    }

    @Override
    public Parser<Record> setConfig(final Map config) {

        if (config.containsKey(USE_LOCAL_TAG)) {
            // The value is turned into text first, so only a case-insensitive "true" selects the
            // local file system, and any other value clears the flag.
            this.useLocalFileSystem = Boolean.parseBoolean(config.get(USE_LOCAL_TAG).toString());
        }

        if (config.containsKey(BDP_INGEST_PROC_PATH_TAG)) {
            this.ingestProcPath = config.get(BDP_INGEST_PROC_PATH_TAG).toString();
        } 

        if (config.containsKey(BDP_HDFS_RESOURCES_PATH_TAG)) {
            Collection<String> resources = TransformUtilities.extractSingleOrCollection(
                    config, 
                    BDP_HDFS_RESOURCES_PATH_TAG, 
                    this.getClass());
            
            for ( String resource : resources) {
                this.hadoopConfiguration.addResource(new Path(resource));
            }
        }

        // The scheme is recomputed on every call. A later call without use-local keeps whatever
        // flag an earlier call set.
        this.fileSystemScheme = this.useLocalFileSystem ? "file:///" : "hdfs:///";

        // The FileSystem cache stays on, so all readers share one FileSystem instance: the Parquet
        // reader opens its instances itself and never closes them, and uncached ones would pile up
        // with each file. Closing a reader closes only its stream, never the shared instance.
        hadoopConfiguration.setBoolean("fs.hdfs.impl.disable.cache", false);
        hadoopConfiguration.setBoolean("fs.file.impl.disable.cache", false);

        return super.setConfig(config);
    }

    @Override
    protected CloseableIterator<Record> parseRaw(final InputStream inputStream, final FileInfo status) {
        // The Parquet data is read again from the file system by path, not from this stream. The
        // stream is only checked for null and closed together with the iterator.
        Objects.requireNonNull(inputStream);
        try {
            final ParquetRecordReader reader = new ParquetRecordReader(
                getCurrentProcFilePath(status),
                this.hadoopConfiguration
            );

            return new AbstractCloseableIterator<Record>() {
                @Override
                public void close() {
                    try {
                        // The Parquet reader is closed before the caller's stream, and an
                        // IOException from either close surfaces as an AssertionError.
                        reader.close();
                        inputStream.close();
                    } catch(IOException ioe) {
                        throw new AssertionError(ioe);
                    }
                }

                @Override
                protected Record computeNext() {
                    try {
                        return new Record(reader.next());
                    } catch(EOFException eof) {
                        return endOfData();
                    } catch(IOException e) {
                        throw new RuntimeException(e);
                    }
                }
            };
        } catch(IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Requires the InternalFileInfo subtype for its unique file name. With the defaults and a
     * unique name f1, Paths.get collapses the repeated slashes to hdfs:/bdp-ingest/sys/proc/f1,
     * which Hadoop's Path parses with scheme hdfs.
     */
    private Path getCurrentProcFilePath(FileInfo info) {
        Preconditions.checkState(info instanceof InternalFileInfo, "FileInfo provided is not an InternalFileInfo");
        return new Path(Paths.get(this.fileSystemScheme, this.ingestProcPath, ((InternalFileInfo) info).getUniqueFileName()).toString());
    }

    /**
     * Iterates a flat Parquet file row by row, loading one row group at a time. rowsReturned
     * counts rows handed out, numRowsLoadedThusFar counts the rows of every row group loaded so
     * far, and totalRowCount is the footer's sum over all blocks.
     */
    private static class ParquetRecordReader {
        private ParquetFileReader reader;
        private ParquetMetadata metadata;
        private MessageType schema;
        private long rowsReturned = 0L;
        private long numRowsLoadedThusFar = 0L;
        private long totalRowCount = 0L;
        private List<ColumnReader> columnReaders = null;

        ParquetRecordReader(Path file) throws IOException {
            // Uses a fresh default Hadoop configuration instead of one supplied by the parser.
            this(file, new Configuration());
        }

        ParquetRecordReader(Path file, Configuration configuration) throws IOException {
            // The footer is read without a filter, so every row group and every column of the
            // schema is read later.
            this.metadata = ParquetFileReader.readFooter(configuration, file, ParquetMetadataConverter.NO_FILTER);
            this.schema = metadata.getFileMetaData().getSchema();

            reader = new ParquetFileReader(configuration, file, metadata.getBlocks(), schema.getColumns());
            for (BlockMetaData block : metadata.getBlocks()) totalRowCount += block.getRowCount();
        }

        void close() throws IOException { reader.close(); }

        Multimap<String, Object> next() throws IOException {
            // Once all rows are exhausted, EOFException is the end signal that the iterator
            // translates into endOfData.
            if (rowsReturned >= totalRowCount) throw new EOFException();
            // A new row group is needed exactly when every loaded row has been returned. With row
            // groups of 100 and 50 rows, the first loads at row 0 and the second at row 100, and
            // at row 150 the check above ends the iteration.
            if (rowsReturned == numRowsLoadedThusFar) loadChunk();

            Multimap<String, Object> data = HashMultimap.create();
            List<Type> schemaFieldTypes = schema.getFields();

            // Column readers and top-level fields are paired by index. This lines up for the
            // accepted flat schemas, where each primitive field is exactly one column.
            for (int i = 0; i < columnReaders.size(); i++) {
                if (schemaFieldTypes.get(i).isRepetition(Type.Repetition.REPEATED) || !schemaFieldTypes.get(i).isPrimitive())
                    throw new IOException("Complex types not supported.");

                String fieldName = schemaFieldTypes.get(i).getName();
                OriginalType originalType = schemaFieldTypes.get(i).getOriginalType();

                // A null value is stored as the text "null", not as a Java null.
                if (!columnReaders.get(i).next()) {
                    data.put(fieldName, "null");
                    continue;
                }

                switch (columnReaders.get(i).descriptor.getType()) {
                    case BOOLEAN:
                        data.put(fieldName, columnReaders.get(i).nextBoolean());
                    break;
                    case INT32:
                        // INT32 values are widened to long, so both integer widths reach the
                        // record as Long.
                        int value = columnReaders.get(i).nextInt();
                        data.put(fieldName, (long) value);
                    break;
                    case INT64:
                        // INT64 is accepted only with no logical type or with DECIMAL. A DECIMAL
                        // value is stored as the raw long read from the page, with no scale
                        // applied.
                        Preconditions.checkState(originalType == null || originalType == OriginalType.DECIMAL, "Unexpected original type: " + originalType);
                        data.put(fieldName, columnReaders.get(i).nextLong());
                    break;
                    case FLOAT:
                        data.put(fieldName, columnReaders.get(i).nextFloat());
                    break;
                    case DOUBLE:
                        data.put(fieldName, columnReaders.get(i).nextDouble());
                    break;
                    case BINARY:
                        // Only UTF8-annotated binaries are decoded, taking the bytes from the
                        // buffer's position up to its limit. Any other binary column fails the
                        // whole row.
                        ByteBuffer bytes = columnReaders.get(i).nextBinary().toByteBuffer();

                        if (originalType == OriginalType.UTF8) {
                            data.put(
                                    fieldName, 
                                    new String(bytes.array(), bytes.position(), bytes.limit() - bytes.position(), StandardCharsets.UTF_8)
                            );
                        } else {
                            throw new IOException("Unsupported BINARY column type with original type: " + originalType);
                        }
                    break;
                    // These physical types make next() throw, and computeNext turns that into a
                    // RuntimeException.
                    case INT96:
                    case FIXED_LEN_BYTE_ARRAY:
                    throw new IOException("Unsupported " + columnReaders.get(i).descriptor.getType());
                }
                
                
            }

            rowsReturned += 1L;

            return data;
        }

        private void loadChunk() throws IOException {
            // Each call advances to the following row group. The previous group's column readers
            // are replaced, not reused.
            PageReadStore pages = reader.readNextRowGroup();

            if (pages == null)
                throw new IOException("Error. Expecting more rows but reached last block. Read " + rowsReturned + " out of " + totalRowCount);

            List<ColumnDescriptor> columns = schema.getColumns();
            columnReaders = Lists.newArrayList(columns.size());

            for (ColumnDescriptor column : columns) {
                columnReaders.add(new ColumnReader(column, pages.getPageReader(column)));
            }

            numRowsLoadedThusFar += pages.getRowCount();
        }


        /**
         * Reads the values of one column within one row group. A dictionary page, if present, is
         * decoded once in the constructor. Data pages are loaded lazily by next(), which also
         * reports whether the current value is defined. A typed read matching the column's
         * physical type should follow each next() that returned true, since only defined values
         * are stored in the values section.
         */
        private static final class ColumnReader {
            private final PageReader pageReader;
            private final Dictionary dictionary;
            private final ColumnDescriptor descriptor;
            private final int maxDefinitionLevel;
            private final long numTotalValuesInColumn;

            private ValuesReader definitionLevelColumnReader;
            private ValuesReader columnValuesColumnReader;
            private int pageValueCount;
            /**
             * numValuesRead counts the values consumed across all pages of the chunk.
             * numValuesInPage is the cumulative count at the end of the current page, not the size
             * of that page.
             */
            private long numValuesRead;
            private long numValuesInPage;
            private boolean useDictionary;

            ColumnReader(ColumnDescriptor descriptor, PageReader pageReader) throws IOException {
                this.descriptor = descriptor;
                this.pageReader = pageReader; 
                this.maxDefinitionLevel = descriptor.getMaxDefinitionLevel();
                this.useDictionary = false;

                // The dictionary page is read before any data page. Its absence matters only if a
                // later page uses a dictionary encoding.
                DictionaryPage dictionaryPage = pageReader.readDictionaryPage();

                if (dictionaryPage == null) {
                    this.dictionary = null;
                } else {
                    try {
                        this.dictionary = dictionaryPage.getEncoding().initDictionary(descriptor, dictionaryPage);
                        this.useDictionary = true;
                    } catch(IOException e) {
                        throw new IOException("Error in decoding the dictionary for " + descriptor, e);
                    }
                }

                this.numTotalValuesInColumn = pageReader.getTotalValueCount();
                // An empty column chunk is rejected up front.
                if (this.numTotalValuesInColumn == 0)
                    throw new IOException("Unexpected error in reading page: zero values in the column chunk");
            }

            /**
             * Each typed read decodes through the dictionary when the current page is
             * dictionary-encoded, and otherwise reads the plain value. useDictionary is reset for
             * each page by initDataReader.
             */
            boolean nextBoolean() {
                return useDictionary 
                        ? dictionary.decodeToBoolean(columnValuesColumnReader.readValueDictionaryId()) 
                        : columnValuesColumnReader.readBoolean();
            }

            int nextInt() {
                return useDictionary 
                        ? dictionary.decodeToInt(columnValuesColumnReader.readValueDictionaryId()) 
                        : columnValuesColumnReader.readInteger();
            }

            long nextLong() {
                return useDictionary 
                        ? dictionary.decodeToLong(columnValuesColumnReader.readValueDictionaryId()) 
                        : columnValuesColumnReader.readLong();
            }

            
            float nextFloat() {
                return useDictionary 
                        ? dictionary.decodeToFloat(columnValuesColumnReader.readValueDictionaryId()) 
                        : columnValuesColumnReader.readFloat();
                
            }

            double nextDouble() {
                return useDictionary 
                        ? dictionary.decodeToDouble(columnValuesColumnReader.readValueDictionaryId()) 
                        : columnValuesColumnReader.readDouble();
            }

            Binary nextBinary() {
                return useDictionary 
                        ? dictionary.decodeToBinary(columnValuesColumnReader.readValueDictionaryId()) 
                        : columnValuesColumnReader.readBytes();
            }

            // Advances to the next value, loading a new page when the current one is exhausted;
            // returns false when the value is null.
            private boolean next() throws IOException {
                // Both counters start at zero, so the first call always loads the first page. For
                // example, after pages of 100 and 50 values numValuesInPage is 150. When
                // numValuesRead reaches 150, a third page is read, or EOFException is thrown if
                // the chunk held 150 values in total.
                if (numValuesRead >= numValuesInPage) {
                    if (numValuesRead >= numTotalValuesInColumn)
                        throw new EOFException();

                    DataPage page = pageReader.readPage();
                    if (page == null)
                        throw new EOFException("Reached end of page of the current chunk");


                    // Only version 1 data pages are handled. Any other page type raises an
                    // unchecked exception that passes through computeNext unchanged.
                    if (!(page instanceof DataPageV1))
                        throw new UnsupportedOperationException("Unimplemented support for " + page.getClass());

                    readPageV1((DataPageV1) page);
                }

                numValuesRead += 1L;
                // A value is present only when its definition level equals the column maximum. For
                // a required column the maximum is 0, so every value counts as present; for an
                // optional top-level column, level 0 means null.
                return (definitionLevelColumnReader.readInteger() == maxDefinitionLevel);
            }

            private void initDataReader(Encoding dataEncoding, byte[] bytes, int offset, int valueCount) throws IOException {
                this.pageValueCount = valueCount;
                // For example, with 200 values already read and a new page of 50, this page ends
                // when numValuesRead reaches 250.
                this.numValuesInPage = numValuesRead + pageValueCount;
                
                // Encoding can change between pages of the same chunk, so useDictionary is set
                // again here for every page.
                if (dataEncoding.usesDictionary()) {
                    if (dictionary == null)
                        throw new IOException(
                                String.format("Could not read page in column %s as the dictionary was missing for encoding %s", descriptor, dataEncoding));
                    
                    this.useDictionary = true;

                    columnValuesColumnReader = dataEncoding
                            .getDictionaryBasedValuesReader(
                                    descriptor, 
                                    ValuesType.VALUES, 
                                    dictionary);
                } else {
                    this.useDictionary = false;
                    columnValuesColumnReader = dataEncoding.getValuesReader(descriptor, ValuesType.VALUES);
                }

                try {
                    columnValuesColumnReader.initFromPage(pageValueCount, bytes, offset);
                } catch(IOException e) {
                    throw new IOException("Error in reading page in column " + descriptor, e);
                }
            }

            private void readPageV1(DataPageV1 page) throws IOException {
                // The page holds its levels and values in one byte array. Definition levels start
                // at offset 0, repetition levels start where the definition levels stop, and the
                // values start where the repetition levels stop.
                ValuesReader rlReader = page.getRlEncoding().getValuesReader(descriptor, ValuesType.REPETITION_LEVEL);
                ValuesReader dlReader = page.getDlEncoding().getValuesReader(descriptor, ValuesType.DEFINITION_LEVEL);

                try {
                    int next = 0;
                    byte[] bytes = page.getBytes().toByteArray();
                    dlReader.initFromPage(page.getValueCount(), bytes, next);
                    
                    next = dlReader.getNextOffset();
                    rlReader.initFromPage(page.getValueCount(), bytes, next);
                    
                    next = rlReader.getNextOffset();
                    initDataReader(page.getValueEncoding(), bytes, next, page.getValueCount());
                    
                    // Only the definition-level reader is kept for next(). Repetition levels are
                    // never consulted, since repeated fields are rejected in
                    // ParquetRecordReader.next.
                    definitionLevelColumnReader = dlReader;
                } catch(IOException e) {
                    throw new IOException(String.format("Error in reading page page %s in column %s.", page, descriptor), e);
                }
            }

        }
    }
}
