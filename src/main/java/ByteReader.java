/**
 * Wraps loaded resource bytes with a read offset that ResourceUtil's readers advance.
 */
public class ByteReader {
    public byte[] data;
    public int position;

    public ByteReader(byte[] data) {
        this.data = data;
    }
}
