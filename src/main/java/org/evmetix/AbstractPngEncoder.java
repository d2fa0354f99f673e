package org.evmetix;

import java.awt.Image;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Codifica imágenes PNG en una corriente indicada con el interfaz ImageConsumer.
 */
@SuppressWarnings("rawtypes")
abstract class AbstractPngEncoder implements ImageConsumer {

    /**
     * Holds the chunk type followed by the IHDR fields; writeChunk adds the length in front and
     * the CRC after.
     */
    protected ByteArrayOutputStream headerChunk; // Bloque IHDR
    protected ByteArrayOutputStream dataChunk; // Bloque IDAT con la codificación de la imagen
    protected DeflaterOutputStream deflaterStream;
    protected Deflater deflater;

    private CRC32 crc;
    
    protected int colorType;

    protected byte[] scanline;

    /**
     * Volatile because imageComplete, which clears it, may run on the producer's thread while
     * encode waits.
     */
    private volatile boolean producing;

    /**
     * Constructor
     *
     * @param compressionLevel Nivel de compresión entre 0 y 9, -1 para parámetro por defecto
     */
    AbstractPngEncoder(int compressionLevel) {
        // -1 to 9 is the range Deflater accepts, so a bad level fails here rather than at
        // compression time.
        if (compressionLevel < -1 || compressionLevel > 9)
            throw new IllegalArgumentException("Invalid compression: "+compressionLevel);
        headerChunk = new ByteArrayOutputStream();
        dataChunk = new ByteArrayOutputStream();
        deflater = new Deflater(compressionLevel);
        crc = new CRC32();
    }

    /**
     * Establece el nivel de comprensión.
     * @param level 0-9, -1 para parámetro por defecto
     */
    void setCompressionLevel(int level) {
        deflater.setLevel(level);
    }

    /**
     * Codifica la imagen en formato PNG y escribe los bloques IHDR e IDAT
     *
     * @param image Imagen a codificar
     * @param dos Corriente de destino
     * @return Los CRC de los bloques escritos, concatenados; vacío si falta la imagen o la corriente
     * @throws IOException Problemas con la salida
     */
    synchronized String encode(Image image, DataOutputStream dos) throws IOException {
        // Returns without writing anything to the stream.
        if (image == null || dos == null) return "";
        dataChunk.reset();
        // The chunk type shares the buffer with the compressed data so the CRC covers it;
        // writeChunk subtracts its 4 bytes from the length.
        dataChunk.write("IDAT".getBytes());

        // Resetting lets one Deflater compress another image after the previous encode called
        // finish.
        deflater.reset();
        this.deflaterStream = new DeflaterOutputStream(dataChunk, deflater);

        // Set before startProduction, because a producer may call imageComplete before
        // startProduction returns.
        producing = true;
        ImageProducer producer = image.getSource();
        producer.startProduction(this);
        // espera a que imageComplete indique el fin de la producción
        while(producing) { try { wait(); } catch (InterruptedException e) { } }
        producer.removeConsumer(this);

        // finish flushes the remaining compressed bytes into dataChunk; without it the IDAT chunk
        // would be cut short.
        deflaterStream.finish();
        return writeChunks(dos);
    }

    /**
     * Escribe la información de las dimensiones de la imagen en la cabecera.
     *
     * @see ImageConsumer#setDimensions(int, int)
     */
    public void setDimensions(int width, int height) {
        //Construye la cabecera
        headerChunk.reset();
        DataOutputStream header;
        try {
            header = new DataOutputStream(headerChunk);
            header.write("IHDR".getBytes());
            header.writeInt(width);
            header.writeInt(height);
            // Bit depth 8; colorType must already be set by the subclass constructor.
            header.write(8); //profundidad
            header.write(colorType); //color
            header.write(0); //compresión
            header.write(0); //filtro
            header.write(0); //entralazado
        } catch (IOException e) {
        }
    }

    // ignore color model
    /**
     * Ignora el modelo de color.
     *
     * @see ImageConsumer#setColorModel(ColorModel)
     */
    public void setColorModel(ColorModel model) { }

    /**
     *
     * @see ImageConsumer#setPixels(int, int, int, int, ColorModel, int[], int, int)
     */
    public abstract void setPixels(int x, int y, int w, int h, ColorModel model,
                                   int[] pixels, int off, int scansize);

    /**
     * Transforma los pixels byte a integer y llama al método con parámetros integer.
     * 
     * @see ImageConsumer#setPixels(int, int, int, int, ColorModel, byte[], int, int)
     */
    public void setPixels(int x, int y, int w, int h, ColorModel model,
                          byte[] pixels, int off, int scansize) {
        if (model == null || pixels == null) return;
        int[] intpixels = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            // Masking reads the byte as unsigned, so -1 becomes 255 rather than -1.
            int pixel = pixels[i] & 0xff;
            intpixels[i] = model.getRGB(pixel);
        }
        setPixels(x, y, w, h, ColorModel.getRGBdefault(), intpixels, off, scansize);
    }

    public void setProperties(Hashtable properties) { }

    public void setHints(int hintflags) { }

    /**
     * Ends the wait loop in encode, whatever the status reported.
     */
    public synchronized void imageComplete(int imageStatus) {
        producing = false;
        notifyAll();
    }

    /**
     * IHDR must come before IDAT. The CRCs are joined as decimal text with no separator, so 12 and
     * 345 give "12345".
     */
    protected String writeChunks(DataOutputStream dos) throws IOException {
        String s1 = String.valueOf(writeChunk(headerChunk, dos));
        String s3 = String.valueOf(writeChunk(dataChunk, dos));
        return s1 + s3;
    }

    protected long writeChunk(ByteArrayOutputStream baos, DataOutputStream dos) throws IOException {
        long l = 0L;
        if (baos != null && dos != null) {
            // The length excludes the 4-byte type: a 17-byte IHDR buffer gives 13.
            dos.writeInt(baos.size() - 4);
            byte[] bytes = baos.toByteArray();
            dos.write(bytes);
            crc.reset();
            // The CRC covers type and data but not the length field, as PNG requires.
            crc.update(bytes);
            l = crc.getValue();
            // The cast keeps the low 32 bits, which is the whole CRC value.
            dos.writeInt((int) l);
        }
        return l;
    }

}
