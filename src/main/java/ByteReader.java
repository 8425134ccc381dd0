public class ByteReader {
   // stream data
   private byte[] data;
   protected int pos;

   public ByteReader(byte[] data) {
      this.data = data;
   } // ByteReader(byte[])

   // ==== utility methods ===================================================

   public final int peekByte() {
      // read the next byte from the stream
      return pos < data.length ? data[pos] & 0xFF : -1;
   } // peekByte()


   /**
    * Returns false at or past end, so a caller can loop over the children bounded by one element.
    */
   public final boolean hasAt(int type, int end) {
      // only while before the end position
      if (pos < end) {
         // peek next element in stream, and match type
         return peekByte() == type;
      }
      return false;
   }  // hasAt(int, int)


   protected final void skipHeader(int headerSize) {
      pos = headerSize;
   } // skipHeader(int)


   public final int expectTag(int type) {
      // Reads the tag byte, then the length. The return value is the absolute end offset, not the
      // length.
      int tag = data[this.pos++] & 0xFF;
      if(tag != type) throw new RuntimeException(); // unexpected type

      // read element length, return end position
      int length = readLength();
      // A negative length from readLength is rejected here.
      if (length < 0 || length > data.length - pos) {
         // element does not fit in the remaining data
         throw new RuntimeException();
      }
      return length + pos;
   } // expectTag(int)


   /**
    * Below 0x80 the byte is the length. Otherwise its low 7 bits count the big-endian length bytes
    * that follow: 0x82 0x01 0x00 gives 256.
    */
   private int readLength() {
      int result = data[this.pos++];

      if (result < 0) {
         int limit = result & 0x7F;    // number of length bytes

         // read the element length from the stream
         result = 0;
         while (limit-- > 0) {
            // shift bytes into returned integer
            result = (result << 8) + (data[this.pos++] & 0xFF);
         }
      }

      return result;
   } // readLength()


   /**
    * Seeking backwards throws.
    */
   public final void seek(int offset) {
      // seek forward to an absolute position
      if(pos > offset) throw new RuntimeException();
      pos = offset;
   } // seek(int)

   // ==== basic data type reading =============================================

   public final boolean readBoolean(int type) {
      // The value must be exactly one byte, and any nonzero byte reads as true.
      if (this.expectTag(type) - this.pos != 1) {
         // if boolean is not 1 bytes long
         throw new RuntimeException();
      }
      // get the first byte
      return this.data[this.pos++] != 0x00;
   } // readBoolean(int)


   public final int readInt(int type) {
      int size = this.expectTag(type) - this.pos;
      
      // Starting at -1 when the first byte is negative sign-extends: FF 38 gives
      // (-1<<8|0xFF)<<8|0x38 = -200. Only the low 32 bits survive the cast.
      long result = 0;
      // sign extension from the first byte
      if (this.data[this.pos] < 0) result = -1L;
      
      while (size-- > 0) {
         result = (result << 8)
            | (this.data[this.pos++] & 0xFF);
      }

      // cast down to integer
      return (int)result;
   } // readInt(int)


   public final int readShort() {
      return readInt(2);
   } // readShort()


   public final byte[] readBytes(int type) {
      int end;
      byte[] bytes = new byte[(end =
         this.expectTag(type)) - this.pos];
      System.arraycopy(this.data, this.pos, bytes, 0, bytes.length);

      this.pos = end; // seek to the end
      return bytes;
   } // readBytes(int)


   public final byte[] readBytes4() {
      // shortcut for byte elements of type 4
      return readBytes(4);
   } // readBytes4()


   public final int readCount() {
      // get the count/number of elements
      return readInt(10);
   } // readCount()


   public final String readString(int type) {
      int end = this.expectTag(type);
      // Bytes are decoded with the platform default encoding.
      String text = new String(this.data, this.pos, end - this.pos);
      this.pos = end;   // seek to the end
      return text;
   } // readString(int)

   
   public final String readTaggedString() {
      // shortcut for string elements of type 12
      return readString(12);
   } // readTaggedString()


   public final void skipElement() {
      // scan the element header
      int type = peekByte();

      // then skip the element data
      this.pos = this.expectTag(type);
   } // skipElement()
} // ByteReader
