/*
 * Reads a packet-based response from a socket and strips the 8-byte packet headers, each holding a
 * status byte and a big-endian length, so callers see one continuous payload they read as little-
 * or big-endian values, strings or streams. fillBuffer is a resumable state machine that fills a
 * buffer borrowed from the connection and exposes readable bytes as pos..limit. The byte readers
 * try that range first, then pushed-back bytes, then the overflow pipe, and only then call
 * fillBuffer again. unreadByte and the peek methods put bytes back, drainToPipe moves unread data
 * into a PipeBuffer and stashes the buffer, and reset drops the rest of a response and returns
 * both buffers. Until allocatePacket or ensurePacket has run, closed is true and reads treat the
 * stream as ended.
 */
package com.ibm.fluidquery.jdbc.sqlserver;

import com.ibm.fluidquery.jdbc.sqlserver.tds.TdsConnection;
import com.ibm.fluidquery.sqlserverutil.CharsetConverter;
import com.ibm.fluidquery.sqlserverutil.PipeBuffer;
import com.ibm.fluidquery.sqlserverutil.TdsException;
import com.ibm.fluidquery.sqlserverutil.UtilDataProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.Reader;
import java.net.Socket;

public final class TdsInputBuffer implements UtilDataProvider
{
private static String footprint = "$Revision: #3 $";
private final int bufferLimit = 65544;
/**
 * Lends and takes back buffers through allocateBuffer and releaseBuffer, and supplies the packet
 * size fillBuffer reads against and the socket timeout compared on interrupted reads.
 */
TdsConnection connection;
/**
 * Decodes character data for readUnicodeString, readChars and readReader.
 */
public CharsetConverter charsetConverter;
/**
 * 256-byte work area that holds single bytes taken from the pipe and the eight bytes of
 * readLongLE.
 */
private byte[] scratch;
private Socket socket;
private InputStream socketIn;
/**
 * Packet size given to the constructor; it only sizes the PipeBuffer, while fillBuffer reads
 * connection.packetSize.
 */
private int packetSize;
/**
 * Status byte of the packet being parsed; its lowest bit marks the last packet of a response.
 */
private int packetStatus;
/**
 * Payload length of that packet: the header's length field minus the 8 header bytes.
 */
private int packetLength;
/**
 * Step fillBuffer resumes from on its next call; 1 means a new packet starts and leftover bytes
 * must first move to the front.
 */
private int state;
/**
 * Offset in buffer where the current packet's payload starts; states 2 and 3 make it negative to
 * count payload already consumed before the buffer was emptied.
 */
private int packetOffset;
/**
 * True before the first fillBuffer call and again after reset; together with lastPacket it tells
 * readers no more bytes may come from the socket.
 */
private boolean closed;
/**
 * Set once the final packet's payload is in buffer; from then reads stop at limit instead of
 * reading the socket.
 */
private boolean lastPacket;
/**
 * Byte count the next socket read asks for; kept across a timed-out read so the resumed call asks
 * for the same amount.
 */
private int bytesNeeded;
/**
 * Borrowed from the connection; bytes up to end came from the socket, headers are removed up to
 * limit, and pos..limit is what readers may take.
 */
private byte[] buffer;
/**
 * Stack of unread bytes that could not go back into buffer; created at 128 bytes and doubled when
 * full.
 */
private byte[] pushback;
/**
 * stashedBuffer, stashedPos, stashedEnd and savedLimit park the buffer and its positions while the
 * pipe's bytes are read.
 */
private byte[] stashedBuffer;
/**
 * Created by drainToPipe; while it holds bytes, reads take them once buffer and pushback are
 * empty.
 */
private PipeBuffer pipe;
/**
 * Count of valid bytes in buffer; it may run past limit with data of later packets not yet
 * exposed.
 */
private int end;
/**
 * markEnd, markPos and markLimit keep the buffer position while pushed-back bytes are being read.
 */
private int markEnd;
private int stashedEnd;
private int pushbackCount;
/**
 * End of the bytes readers may take; every fast path checks pos against it.
 */
int limit;
int markLimit;
/**
 * limit of the stashed buffer, put back by unstashBuffer.
 */
int savedLimit;
private int pos;
private int markPos;
private int stashedPos;
/**
 * Bit OR-ed into state when a socket read times out; 4096 lies above every state value, so a
 * flagged state matches none of fillBuffer's state branches until the flag is cleared.
 */
public int pendingFlag;
/**
 * Set with pendingFlag on a timed-out read so that ensurePacket resumes fillBuffer.
 */
public boolean timedOut;
/**
 * streamLength and streamChunked pass readStream's arguments to the field initializers of the
 * stream it creates.
 */
private int streamLength;
private boolean streamChunked;

/**
 * Constructs a TdsInputBuffer object and initializes its fields.
 * @param data_source the connection that supplies the packet buffers
 * @param s the socket that TdsInputBuffer reads data from
 * @param n the packet size
 * @param c the converter used to decode character data
 */
public TdsInputBuffer(TdsConnection data_source, Socket s, int n, CharsetConverter c) 
{
    // Starts at 8 bytes; peekByteMatchesAny replaces it with a larger array when asked for more.
    peekBuffer = new byte[8];
    pendingFlag = 4096;
    pendingFlush = false;
    connection = data_source;
    socket = s;
    packetSize = n;
    charsetConverter = c;
    try {
        socketIn = socket.getInputStream();
    } catch(Exception e) { };
    packetLength = 0;
    state = 1;
    packetOffset = 0;
    // Starting closed makes readByteStrict, readBytes and skip throw 1001, and readByte return 0,
    // until the first fillBuffer call.
    closed = true;
    lastPacket = false;
    bytesNeeded = 0;
    scratch = new byte[256];    // small scratch buffer
    pipe = null;
    pushback = null;
    pushbackCount = 0;
    buffer = null;
    pos = end = limit = 0;
    stashedBuffer = null;
    stashedPos = stashedEnd = 0;
    savedLimit = 0;
}

/**
 * Flushes the overflow pipe, if there is one.
 */
public void flush()
{
    if(pipe != null)
        pipe.flush();
}

/**
 * This method reads one byte from the input stream. It returns 0 when no more data
 * is available.
 * @throws TdsException
 */
public final byte readByte() throws TdsException
{    
    if(pos < limit)
        return buffer[pos++];
    
    // Pushed-back bytes come out last in, first out; taking the final one restores the saved
    // buffer position so the next read continues in buffer.
    if(pushbackCount > 0)
    {
        if(pushbackCount == 1)
            restoreMark();
        return pushback[--pushbackCount];
    }    
   
    // After drainToPipe, bytes come from the pipe; once it is empty the stashed buffer becomes
    // current again.
    if(pipe != null && pipe.available() > 0)
    {
        pipe.read(scratch, 0, 1);
        if(pipe.available() == 0 && stashedEnd > 0)
            unstashBuffer();
        return scratch[0];
    }    
    
    // Unlike readByteStrict, the end of data here is not an error.
    if(lastPacket || closed)
    {
        // Bytes past pos but beyond limit were read after the last packet; fillBuffer moves them
        // down and parses their header.
        if(end > pos)
        {
            packetStatus = 1;
            fillBuffer();
            return buffer[pos++];
        } else
        {
            return 0;
        }
    } else
    {
        fillBuffer();
        return buffer[pos++];
    }    
}

/**
 * Reads a byte directly from the buffer when one is available, otherwise
 * falls back to readByteStrict.
 * @throws TdsException
 */
public final byte readByteFast() throws TdsException {
    // Falling back to readByteStrict means the end of the response throws here rather than
    // returning 0 as readByte does.
    if(pos < limit)
        return buffer[pos++];
    else
        return readByteStrict();
}

/**
 * This method reads an unsigned byte from the buffer.
 * @throws TdsException
 */
public final short readUnsignedByte() throws TdsException
{
    // Masking with 0xff maps the signed byte to 0..255, so 0xFF read as -1 becomes 255.
    if(pos < limit)
        return (short)(0xff & buffer[pos++]);
    else
        return (short)(0xff & readByteStrict());
}

/**
 * This method reads a short from the little endian buffer.
 * @throws TdsException
 */
public final short readShortLE() throws TdsException
{
    // pos + 1 < limit means both bytes are in buffer; Java evaluates operands left to right, so
    // the first pos++ takes the low byte, e.g. 0x34, 0x12 gives 0x1234. Otherwise each byte goes
    // through readByteStrict, which can cross packets, pushback and pipe.
    if(pos + 1 < limit)
        return (short)((0xff & buffer[pos++]) | (buffer[pos++] << 8));
    else
        return (short)((0xff & readByteStrict()) | (readByteStrict() << 8));
}

/**
 * This method reads a short from the big endian buffer.
 * @throws TdsException
 */
public final short readShortBE() throws TdsException
{
    // Big-endian order: bytes 0x12, 0x34 give 0x1234.
    if(pos + 1 < limit)
        return (short)((buffer[pos++] << 8) | (0xff & buffer[pos++]));
    else
        return (short)((readByteStrict() << 8) | (0xff & readByteStrict()));
}

/**
 * This method reads an unsigned short from the little endian buffer.
 * @throws TdsException
 */
public final int readUnsignedShortLE() throws TdsException
{
    // Both bytes are masked, so the result lies in 0..65535; 0xFF, 0xFF gives 65535 where
    // readShortLE gives -1.
    if(pos + 1 < limit)
        return (0xff & buffer[pos++]) | ((0xff & buffer[pos++]) << 8);
    else
        return (0xff & readByteStrict()) | ((0xff & readByteStrict()) << 8);
}

/**
 * This method reads an int from the little endian buffer.
 * @throws TdsException
 */
public final int readIntLE() throws TdsException
{
    // The top byte needs no mask: shifting it by 24 pushes its sign bits out of the int.
    if(pos + 3 < limit)
        return (0xff & buffer[pos++]) | ((0xff & buffer[pos++]) << 8) | 
            ((0xff & buffer[pos++]) << 16) | (buffer[pos++] << 24);
    
    return (0xff & readByteStrict()) | ((0xff & readByteStrict()) << 8) | 
            ((0xff & readByteStrict()) << 16) | (readByteStrict() << 24);
}

/**
 * This method reads an int from the big endian buffer.
 * @throws TdsException
 */
public final int readIntBE() throws TdsException
{
    if(pos + 3 < limit)
        return(buffer[pos++] << 24) | ((0xff & buffer[pos++]) << 16) | 
                ((0xff & buffer[pos++]) << 8) | (0xff & buffer[pos++]);
    else
        return(readByteStrict() << 24) | ((0xff & readByteStrict()) << 16) | 
                ((0xff & readByteStrict()) << 8) | (0xff & readByteStrict());
}

/**
 * This method reads an unsigned int from the little endian buffer.
 * @throws TdsException
 */
public final long readUnsignedIntLE() throws TdsException
{
    // Masks are long, so bytes FF FF FF FF give 4294967295 rather than -1.
    if(pos + 3 < limit)
        return (0xffL & buffer[pos++]) | ((0xffL & buffer[pos++]) << 8) | 
            ((0xffL & buffer[pos++]) << 16) | ((0xffL & buffer[pos++]) << 24);
    
    return (0xffL & readByteStrict()) | ((0xffL & readByteStrict()) << 8) | 
        ((0xffL & readByteStrict()) << 16) | ((0xffL & readByteStrict()) << 24);
}

/**
 * This method reads a float from the buffer.
 * @throws TdsException
 */
public final float readFloat() throws TdsException
{
    // The four bytes are IEEE 754 single-precision bits in little-endian order.
    return Float.intBitsToFloat(readIntLE());
}

/**
 * This method reads a long from the little endian buffer.
 * @throws TdsException
 */
public final long readLongLE() throws TdsException
{
    // Uses readBytes so the eight bytes may span packets; the low half is masked with 0xffffffffL
    // so its sign bit does not fill the upper 32 bits, which come from the last four bytes.
    readBytes(scratch, 0, 8);
    return (0xffffffffL & ((0xff & scratch[0]) | ((0xff & scratch[1]) << 8) 
        | ((0xff & scratch[2]) << 16) | (scratch[3] << 24))) | ((long)((0xff & scratch[4]) 
        | ((0xff & scratch[5]) << 8) | ((0xff & scratch[6]) << 16) | (scratch[7] << 24))) << 32;
}

/**
 * This method reads a double from the buffer.
 * @throws TdsException
 */
public final double readDouble() throws TdsException
{
    // The eight bytes are IEEE 754 double-precision bits in little-endian order.
    return Double.longBitsToDouble(readLongLE());
}

/**
 * This method reads a string from the buffer.
 * @throws TdsException
 */
public final String readUnicodeString(int size) throws TdsException
{
    // size counts bytes; the strict comparison sends a value ending exactly at limit down the
    // slower path, which decodes it too.
    if(pos + size < limit)
    {
        String s = charsetConverter.decode(buffer, pos, size);
        pos += size;
        return s;
    }
    
    // A value crossing limit is copied into the converter's scratch array after asking
    // ensureCapacity for size << 1; readBytes throws 1001 if the response ends first, so n equals
    // size when it returns.
    charsetConverter.ensureCapacity(size << 1);
    byte bytes[] = charsetConverter.scratch();
    int n = readBytes(bytes, 0, size);
    
    return charsetConverter.decode(bytes, 0, n);
}

/**
 * This method decodes sizeInBytes bytes from the input buffer into 'chars' and
 * returns the number of characters.
 * @throws TdsException
 */
final int readChars(int sizeInBytes, char[] chars) throws TdsException
{
    // Returns the character count decodeChars reports, written from index 0 of chars.
    if(pos + sizeInBytes < limit)
    {
        int nChars = charsetConverter.decodeChars(buffer, pos, sizeInBytes, chars, 0);
        pos += sizeInBytes;
        return nChars;
    }
        
    // A value crossing limit is gathered in the converter's scratch array before decoding.
    byte bytes[] = charsetConverter.scratch(sizeInBytes);
    int n = readBytes(bytes, 0, sizeInBytes);
    return charsetConverter.decodeChars(bytes, 0, n, chars, 0);
}

/**
 * This method creates a new reader from the input stream
 * @throws TdsException
 */
public Reader readReader(int stream_length, boolean chunked) throws TdsException
{
    // Decoding is left to the converter's Reader over the byte stream readStream returns.
    return charsetConverter.toReader(readStream(stream_length, chunked));
}

/**
 * This method creates a new input stream from this input stream. A chunked stream
 * consists of chunks that each start with their length; a zero length ends it.
 * @throws TdsException
 */
public InputStream readStream(final int stream_length, final boolean chunked) throws TdsException
{
    // Kept in fields so the anonymous stream's field initializers, which run when it is
    // constructed, can copy them.
    streamLength = stream_length;
    streamChunked = chunked;
    // The stream reads from this buffer's shared position at each call, so other values must not
    // be read from the response until it has been read to its end or closed.
    return new InputStream()
    {

        @Override
        public int read() throws IOException
        {
            // Non-chunked: exactly length bytes, then -1 on every later call.
            if(!chunked)
            {
                if(position < length)
                {
                    try
                    {
                        byte value = readByteStrict();
                        position++;
                        return value & 0xff;
                    }
                    catch(TdsException e)
                    {
                        throw e.toIOException();
                    }
                } else
                {
                    if(eof)
                        return - 1;
                    else
                    {
                        eof = true;
                        return - 1;
                    }
                }
            }
            if(eof)
                return -1;
            // A chunk is used up when position is chunkLength past chunkStart; both start at 0, so
            // the first call reads the first 4-byte little-endian length before any data.
            if(position - chunkStart == chunkLength)
                try
                {
                    chunkLength = readIntLE();
                    chunkStart = position;
                    // A zero-length chunk ends the stream.
                    if(chunkLength == 0)
                    {
                        eof = true;
                        return -1;
                    }
                }
                catch(TdsException e)
                {
                    throw e.toIOException();
                }
            try
            {
                byte value = readByteStrict();
                position++;
                return value & 0xff;
            }
            catch(TdsException e)
            {
                throw e.toIOException();
            }
        }

        @Override
        public int read(byte dest[], int offset, int count) throws IOException
        {
            // Non-chunked reads return fewer than count only at the end: with 5 left and count 8,
            // 5 bytes are copied, eof is set and the next call returns -1.
            if(!chunked)
            {
                int remaining = length - position;
                if(remaining >= count)
                {
                    try
                    {
                        TdsInputBuffer.this.readBytes(dest, offset, count);
                        position += count;
                        return count;
                    }
                    catch(TdsException e)
                    {
                        throw e.toIOException();
                    }
                }
                if(remaining > 0)
                    try
                    {
                        TdsInputBuffer.this.readBytes(dest, offset, remaining);
                        position = length;
                        eof = true;
                        return remaining;
                    }
                    catch(TdsException e)
                    {
                        throw e.toIOException();
                    }
                eof = true;
                return -1;
            } else
            {
                // Chunked reads cross chunk headers until count bytes are copied or a zero-length
                // chunk ends the stream, so a short result happens only at the end.
                int total = 0;
                if(eof)
                    return -1;
                do
                {
                    if(position - chunkStart == chunkLength)
                        try
                        {
                            chunkLength = readIntLE();
                            chunkStart = position;
                            if(chunkLength == 0)
                            {
                                eof = true;
                                if(total != 0)
                                    return total;
                                else
                                    return -1;
                            }
                        }
                        catch(TdsException e)
                        {
                            throw e.toIOException();
                        }
                    // The rest of the request fits in the current chunk.
                    if(chunkLength >= position - chunkStart + count)
                    {
                        try
                        {
                            TdsInputBuffer.this.readBytes(dest, offset, count);
                            position += count;
                            return count + total;
                        }
                        catch(TdsException e)
                        {
                            throw e.toIOException();
                        }
                    }
                    // chunkLength 10 with 6 already taken and count 8: part is 4, those are
                    // copied, count drops to 4 and the next pass reads the following chunk's
                    // length.
                    int part = chunkLength - (position - chunkStart);
                    try
                    {
                        TdsInputBuffer.this.readBytes(dest, offset, part);
                        position += part;
                        total += part;
                        count -= part;
                        offset += part;
                    }
                    catch(TdsException e)
                    {
                        throw e.toIOException();
                    }
                } while(true);
            }
        }

        @Override
        public void close() throws IOException
        {
            // Closing skips what is left of the value so the outer buffer sits right after it; a
            // stream already at its end skips nothing.
            if(!chunked)
            {
                int remaining = length - position;
                if(remaining > 0)
                {
                    try
                    {
                        TdsInputBuffer.this.skip(remaining);
                    }
                    catch(TdsException e)
                    {
                        throw e.toIOException();
                    }
                }
                position = length;
                eof = true;
            } else
            {
                if(eof)
                    return;
                // Skips the rest of the current chunk, then every following chunk by its length,
                // until the zero-length terminator has been read.
                int rest = chunkLength - (position - chunkStart);
                if(rest > 0)
                    try
                    {
                        TdsInputBuffer.this.skip(rest);
                        position += rest;
                    }
                    catch(TdsException e)
                    {
                        throw e.toIOException();
                    }
                do
                    try
                    {
                        chunkLength = readIntLE();
                        if(chunkLength == 0)
                        {
                            eof = true;
                            return;
                        }
                        TdsInputBuffer.this.skip(chunkLength);
                        position += chunkLength;
                    }
                    catch(TdsException e)
                    {
                        throw e.toIOException();
                    }
                while(true);
            }
        }
        // Copied from the outer fields at construction; this chunked shadows the method parameter,
        // and chunkLength and chunkStart start at 0.
        private int length = streamLength;
        private boolean chunked = streamChunked;
        private int chunkLength;
        private int chunkStart;
        private boolean eof;
        private int position;
    };
}

/**
 * This method skips given number of bytes from the buffer.
 * @throws TdsException
 */
public final void skip(int cnt) throws TdsException
{
    // Consumes cnt bytes in the same source order as readBytes: buffer, pushed-back bytes, pipe,
    // then new packets; throws 1001 if the response ends first.
    do
    {
        int inBuffer;
        if((inBuffer = limit - pos) > 0)
            if(cnt <= inBuffer)
            {
                pos += cnt;
                return;
            } else
            {
                pos += inBuffer;
                cnt -= inBuffer;
            }   
        // Dropping pushed-back bytes only lowers the counts; when none remain the saved position
        // is restored and the loop continues in buffer.
        if(pushbackCount > 0)
        {
            for(; cnt > 0 && pushbackCount > 0; cnt--)
                pushbackCount--;
            if(pushbackCount == 0)
            {
                restoreMark();
                if(cnt > 0)
                    continue;
            }
        }
        if(cnt > 0 && pipe != null)
        {
            int inPipe;
            if((inPipe = pipe.available()) > 0)
            {
                int leftInPipe;
                if(cnt <= inPipe)
                {
                    pipe.skip(cnt);
                    leftInPipe = inPipe - cnt;
                    cnt = 0;
                } else
                {
                    pipe.skip(inPipe);
                    leftInPipe = 0;
                    cnt -= inPipe;
                }
                // An empty pipe brings back the stashed buffer, which may hold the rest of the
                // bytes to skip.
                if(leftInPipe == 0 && stashedEnd > 0)
                {
                    unstashBuffer();
                    if(cnt > 0)
                        continue;
                }
            }
        }
        if(cnt <= 0)
            return;
        if(lastPacket || closed)
            throw new TdsException(1001, true);
        fillBuffer();
    } while(true);
}

/**
 * Returns to the buffer position saveMark kept when the first byte was pushed back.
 */
private final void restoreMark()
{
    end      = markEnd;
    pos      = markPos;
    limit    = markLimit;
}

/**
 * Keeps the buffer position and zeroes pos, end and limit so that every fast path fails and reads
 * go to the pushback stack until restoreMark.
 */
private final void saveMark()
{
    markEnd   = end;
    markPos   = pos;
    markLimit = limit;
    end       = 0;
    pos       = 0;
    limit     = 0;
}

/**
 * This method reads one byte from input stream.
 * @throws TdsException
 */
public final byte readByteStrict() throws TdsException
{
    if(pos < limit)
        return buffer[pos++];
    
    if(pushbackCount > 0)
    {
        if(pushbackCount == 1)
            restoreMark();
        return pushback[--pushbackCount];
    }

    if(pipe != null && pipe.available() > 0)
    {
        pipe.read(scratch, 0, 1);
        if(pipe.available() == 0 && stashedEnd > 0)
            unstashBuffer();
        return scratch[0];
    }

    // Same order as readByte, but the end of the response throws TdsException 1001 instead of
    // returning 0.
    if(lastPacket || closed)
        throw new TdsException(1001, true);
    
    fillBuffer();
    
    return buffer[pos++];
}

/**
 * This method reads data from input stream into the provided buffer.
 * @throws TdsException
 */
@Override
public final int readBytes(byte dest[], int offset, int count) throws TdsException
{
    // Returns the bytes copied, which is count unless an exception is thrown; a zero count returns
    // 0 without reading.
    int total = 0;
    do
    {
        int inBuffer;
        if(count > 0 && (inBuffer = limit - pos) > 0)
            if(count <= inBuffer)
            {
                // Fewer than 15 bytes are copied with a backward byte loop, more with
                // System.arraycopy; both give the same result.
                if(count < 15)
                    for(int n = count - 1; n >= 0; n--)
                        dest[offset + n] = buffer[pos + n];
                else
                    System.arraycopy(buffer, pos, dest, offset, count);
                pos += count;
                return total + count;
            } else
            {
                if(inBuffer < 15)
                    for(int n = inBuffer - 1; n >= 0; n--)
                        dest[offset + n] = buffer[pos + n];
                else
                    System.arraycopy(buffer, pos, dest, offset, inBuffer);
                pos += inBuffer;
                total += inBuffer;
                offset += inBuffer;
                count -= inBuffer;
            }
        if(pushbackCount > 0)
        {
            for(; count > 0 && pushbackCount > 0; count--)
            {
                dest[offset] = pushback[--pushbackCount];
                total++;
                offset++;
            }

            // Once the stack is empty the saved position is restored and copying continues from
            // buffer.
            if(pushbackCount == 0)
            {
                restoreMark();
                if(count > 0)
                    continue;
            }
        }
        // Pipe bytes are copied in one read; an emptied pipe brings back the stashed buffer.
        if(count > 0 && pipe != null && pipe.available() > 0)
        {
            int fromPipe = pipe.read(dest, offset, count);
            count -= fromPipe;
            offset += fromPipe;
            total += fromPipe;
            if(pipe.available() == 0 && stashedEnd > 0)
            {
                unstashBuffer();
                if(count > 0)
                    continue;
            }
        }
        if(count <= 0)
            return total;
        if(lastPacket || closed)
            throw new TdsException(1001, true);
        fillBuffer();
    } while(true);
}

/**
 * Borrows a buffer of twice the connection's packet size plus 8 bytes, e.g. 8200 for 4096, and
 * fills it until payload is readable.
 */
public final void allocatePacket() throws TdsException
{
    buffer = connection.allocateBuffer((connection.packetSize << 1) + 8);
    fillBuffer();
}

/**
 * Resumes a fillBuffer interrupted by a timeout, clearing timedOut only when it succeeds;
 * otherwise allocates on first use and leaves an existing buffer alone.
 */
public final void ensurePacket() throws TdsException
{
    if(timedOut)
    {
        fillBuffer();
        timedOut = false;
    } else
    if(buffer == null)
    {
        allocatePacket();
        return;
    }
}

/**
 * Drops the rest of the response, returns both buffers to the connection and sets every counter
 * back to its starting value with closed true, so the next use starts again with allocatePacket or
 * ensurePacket.
 */
public final void reset() throws TdsException
{
    if(pushbackCount > 0)
    {
        restoreMark();
        pushbackCount = 0;
    }    
    
    // Packets are read and dropped by moving pos to limit each time until the last one has
    // arrived.
    if(end != 0)
    {
        pos = limit;
        while(!lastPacket && !closed) 
        {
            fillBuffer();
            pos = limit;
        }
        
        lastPacket = false;
        
        // Bytes buffered past the last packet are consumed the same way until none remain, and
        // only then is the connection's active request cleared.
        if(end > pos)
        {
            do
            {
                fillBuffer();
                pos = limit;
            } while(end > pos);
            
            connection.setActiveRequest(null);
        }
    } else if(stashedEnd != 0)
    {
        unstashBuffer();
        
        pos = limit;
        
        while(!lastPacket && !closed)
        {
            fillBuffer();
            pos = limit;
        }
        
        lastPacket = false;
        
        if(end > pos)
        {
            do
            {
                fillBuffer();
                pos = limit;
            } while(end > pos);
            
            connection.setActiveRequest(null);
        }
    }
    
    if(pipe != null)
        pipe.reset();
    if(buffer != null)
    {
        connection.releaseBuffer(buffer);
        buffer = null;
    }
    
    if(stashedBuffer != null)
    {
        connection.releaseBuffer(stashedBuffer);
        stashedBuffer = null;
    }
    
    packetLength = 0;
    state = 1;
    packetOffset = 0;
    closed = true;
    lastPacket = false;
    bytesNeeded = 0;
    pos = end = limit = 0;
    stashedPos = stashedEnd = 0;
    savedLimit = 0;
}

/**
 * Copies what is left of the response into the pipe: pushed-back bytes first, then the buffer
 * packet by packet. Returns true when the last packet has been copied and the buffer released, or
 * at once if the response had already ended; returns false when the pipe took fewer bytes than
 * offered, after stashing the buffer so reads go to the pipe and then the stash.
 */
public final boolean drainToPipe() throws TdsException
{
    if(lastPacket || closed)
        return true;
    
    if(pipe == null)
        pipe = new PipeBuffer(packetSize, true);
    
    if(pushbackCount > 0)
    {
        while(pushbackCount > 0)
        {
            // --pushbackCount walks the stack from its top, the order reads would take.
            pipe.write(pushback, --pushbackCount, 1);
        }

        restoreMark();
    }
    
    do
    {
        int inBuffer = limit - pos;
        int written = pipe.write(buffer, pos, inBuffer);
        pos += written;
        // The bytes the pipe did not take stay in buffer from pos on.
        if(written != inBuffer)
            break;
        if(lastPacket || closed)
        {
            connection.releaseBuffer(buffer);
            buffer = null;
            return true;
        }
        fillBuffer();
    } while(true);
    stashBuffer();
    return false;
}

/**
 * Inside buffer the byte before pos is overwritten; otherwise it goes onto the stack, the first
 * push saving the buffer position. Bytes come back in reverse order of the calls: unreading 1 then
 * 2 reads 2 then 1.
 */
public final void unreadByte(byte value) throws TdsException
{
    if(pos < limit && pos > 0)
    {
        buffer[--pos] = value;
        return;
    }
    
    if(pushback == null)
        pushback = new byte[128];
    if(pushbackCount == pushback.length)
    {
        byte grown[] = new byte[pushback.length << 1];
        System.arraycopy(pushback, 0, grown, 0, pushbackCount);
        pushback = grown;
    }
    
    if(pushbackCount == 0)
        saveMark();
    pushback[pushbackCount++] = value;
}

/**
 * The high byte goes back first, so reads return the low byte first, as readShortLE expects:
 * 0x1234 reads back as 0x34, 0x12.
 */
public final void unreadShort(int value) throws TdsException
{
    unreadByte((byte)(value >> 8));
    unreadByte((byte)value);
}

/**
 * Parks buffer with its pos, end and limit, releasing an earlier stash, and leaves no current
 * buffer so reads fall through to the pipe.
 */
public final void stashBuffer()
{
    if(stashedBuffer != null)
    {
        connection.releaseBuffer(stashedBuffer);
        stashedBuffer = null;
    }
    
    stashedBuffer = buffer;
    stashedEnd = end;
    stashedPos = pos;
    savedLimit = limit;
    buffer = null;
    pos = end = limit = 0;
}

/**
 * Releases any current buffer and makes the stash current again with its saved positions.
 */
public final void unstashBuffer()
{
    if(buffer != null)
    {
        connection.releaseBuffer(buffer);
        buffer = null;
    }
    
    buffer = stashedBuffer;
    end = stashedEnd;
    pos = stashedPos;
    limit = savedLimit;
    stashedBuffer = null;
    stashedEnd = stashedPos = savedLimit = 0;
}

/**
 * Reads from the socket and strips the 8-byte packet headers until data is
 * available between pos and limit.
 * @throws TdsException
 */
private final void fillBuffer() throws TdsException
{
    // Any fill marks the stream open; from here readers rely on lastPacket to detect the end.
    closed = false;

    do
    {
        // bytesNeeded is kept only when resuming a timed-out read, which is then retried for the
        // same amount.
        if((state & pendingFlag) == 0)
            bytesNeeded = 0;
        
        // State 1 drops consumed payload by moving the bytes between limit and end to index 0;
        // with limit 4096 and end 4100 the 4 bytes of the next header move to 0..3 and end becomes
        // 4.
        if(state == 1)
        {
            if(limit != end)
            {
                end -= limit;
                System.arraycopy(buffer, limit, buffer, 0, end);
            } else
            {
                end = 0;
            }    
            
            state = 8;
        } 
        else if(state == 8)
        {
            // State 8 needs a header plus at least one byte; with fewer it asks for up to a full
            // packet plus header, e.g. end 4 and packet size 4096 gives 4100.
            if(end < 9)
            {
                bytesNeeded = connection.packetSize - end + 8;
                state = 8;
            } else
            {
                // Header byte 1 is the status and bytes 2 and 3 a big-endian total length; 0x10
                // 0x00 gives 4096, a payload of 4088.
                packetStatus = buffer[1];
                packetLength = ((buffer[2] & 0xff) << 8 | buffer[3] & 0xff) - 8;
                if(packetLength < 0)
                    throw new TdsException(1001, true);
                // Readers start right after the header.
                pos = packetOffset = 8;
                state = 4;
            }
        } 
        else if(state == 2)
        {
            // States 2 and 3 run once readers have taken everything up to limit: the buffer is
            // emptied and packetOffset becomes minus the payload already read, so end -
            // packetOffset still counts the whole packet. With packetLength 4088 and 2000 read,
            // state 2 asks for 2088 plus 8 for the next header, 2096, and state 3 for 2088.
            packetOffset = -(pos - packetOffset);
            bytesNeeded = packetLength + packetOffset + 8;
            end = pos = 0;
            state = 4;
        } 
        else if(state == 3)
        {
            packetOffset = -(pos - packetOffset);
            bytesNeeded = packetLength + packetOffset;
            end = pos = 0;
            state = 4;
        } 
        else if(state == 4)
        {
            int buffered;
            // Last packet: more bytes than the payload means later data is buffered, so limit
            // stops at the payload end and state 17 handles the rest next call; fewer means state
            // 3 reads more later; exactly the payload ends the response.
            if((packetStatus & 1) == 1)
            {
                if((buffered = end - packetOffset) > packetLength)
                {
                    packetOffset += packetLength;
                    limit = packetOffset;
                    lastPacket = true;
                    state = 17;
                    break;
                }
                
                if(buffered < packetLength)
                {
                    limit = end;
                    state = 3;
                    break;
                }
                
                limit = end;
                lastPacket = true;
                state = 1;
                break;
            }
            // Not the last packet and the next 8-byte header not fully buffered: if the whole
            // payload is here it is exposed and state 1 keeps the partial header, otherwise what
            // is here is exposed and state 2 reads the rest.
            if((buffered = end - packetOffset) < packetLength + 8)
            {
                if(buffered >= packetLength)
                {
                    packetOffset += packetLength;
                    limit = packetOffset;
                    state = 1;
                    break;
                }
                
                limit = end;
                state = 2;
                break;
            }
            
            // The next header is fully buffered, so state 12 handles it in this call.
            packetOffset += packetLength;
            state = 12;
        } 
        else if(state == 12)
        {
            // State 12 parses the next header and shifts the bytes after it down by 8, so the new
            // payload directly follows the previous one and readers never see the header.
            packetStatus = buffer[packetOffset + 1];
            packetLength = ((buffer[packetOffset + 2] & 0xff) << 8 | buffer[packetOffset + 3] & 0xff) - 8;
            if(packetLength < 0)
                throw new TdsException(1001, true);
            if(end > packetOffset + 8)
            {
                System.arraycopy(buffer, packetOffset + 8, buffer, packetOffset, end - (packetOffset + 8));
                state = 4;
            } else if((packetStatus & 1) == 1)
            {
                state = 14;
            }    
            else
            {
                state = 13;
            }    
            
            end -= 8;
        } 
        else if(state == 13)
        {
            // State 13 asks for the payload plus the following header; if that does not fit after
            // end, the buffered data is exposed and state 2 reads later into an emptied buffer.
            bytesNeeded = packetLength + 8;
            if(bytesNeeded > buffer.length - end)
            {
                limit = end;
                state = 2;
                break;
            }
            state = 4;
        } 
        else if(state == 14)
        {
            // State 14 does the same for a last packet, without a following header.
            bytesNeeded = packetLength;
            if(bytesNeeded > buffer.length - end)
            {
                limit = end;
                state = 3;
                break;
            }
            state = 4;
        } 
        else if(state == 17)
        {
            // State 17 moves bytes past the last packet's payload to the front and parses them as
            // a new header.
            System.arraycopy(buffer, packetOffset, buffer, 0, end - packetOffset);
            end -= packetOffset;
            state = 8;
        } 
        else if((state & pendingFlag) != 0)
            state &= ~pendingFlag;
        
        // After a timeout the flagged state matched no branch and the final else cleared the flag;
        // with bytesNeeded kept, the read below is retried and the next pass resumes the
        // interrupted state. A zero count goes straight to the next state.
        if(bytesNeeded <= 0)
            continue;
        
        // A request larger than the free space after end throws 1001 instead of writing past
        // buffer.
        if(bytesNeeded > buffer.length - end)
            throw new TdsException(1001, true);
        
        try
        {
            int count;
            // read may return fewer bytes than asked; the next pass of the state recomputes from
            // the new end.
            if((count = socketIn.read(buffer, end, bytesNeeded)) == -1)
                throw new TdsException(1001, true);
            
            end += count;
        }
        catch(InterruptedIOException interrupted)
        {
            // A timeout equal to the configured socket timeout throws 1069; any other marks the
            // read as pending, sets timedOut and throws 1029, so ensurePacket can resume it. If
            // getSoTimeout fails, timeout stays -1.
            int timeout = -1;
            try
            {
                timeout = socket.getSoTimeout();
            }
            catch(Exception exception) { 
                // do nothing
            }
            if(timeout == connection.settings.socketTimeout)
                throw new TdsException(1069);
            timedOut = true;
            state |= pendingFlag;
            throw new TdsException(1029);
        }
        catch(IOException ioException)
        {
            // I/O errors whose message contains recv failed or Connection reset throw 1032
            // carrying the message; all others throw 1001.
            String message = ioException.getMessage();
            if(message != null && (message.indexOf("recv failed") != -1 || message.indexOf("Connection reset") != -1))
                throw new TdsException(1032, message, true);
            else
                throw new TdsException(1001, true);
        }
    } while(true);
}

/**
 * Holds the bytes peekByteMatchesAny reads before they are pushed back.
 */
private byte[] peekBuffer;
private boolean pendingFlush;

/**
 * Reads len bytes, checks whether the last of them is one of the candidates,
 * and pushes all bytes read back into the stream.
 * @throws TdsException
 */
public final boolean peekByteMatchesAny(int len, byte candidates[])
	throws TdsException
{
    int count = 0;
    boolean matches = false;
    // peekBuffer grows to len when needed and is reused between calls.
    if(peekBuffer.length < len)
        peekBuffer = new byte[len];
    try
    {
        // One byte at a time, so that count holds what was read when the response ends partway.
        for(; count < len; count++)
            peekBuffer[count] = readByteStrict();
        // Only the last of the len bytes is compared: len 3 with candidates 5 and 7 matches when
        // the third byte is 7.
        for(int k = 0; k < candidates.length; k++)
            if(peekBuffer[len - 1] == candidates[k])
                matches = true;

    }
    catch(TdsException e)
    {
        matches = false;
    } finally {
        // Unreading from last to first lets the stack return them in their original order; it runs
        // even after a failed read, restoring the count bytes that were taken.
        for(int j = count - 1; j >= 0; j--)
            unreadByte(peekBuffer[j]);

    }

    return matches;
}

/**
 * Test whether the next byte in the stream equals the expected value
 * without changing the state of the stream.
 * @param value the next expected byte in the stream
 * @return <code>true</code> if <code>value</code> matches the next byte,
 * otherwise <code>false</code>
 * @exception TdsException thrown if an error occurs reading the stream
 */
public final boolean peekByteEquals(byte value) throws TdsException {
    boolean matches = false;
    
    // Looking at buffer[pos] leaves pos unchanged, so nothing needs pushing back.
    if (pos < limit) {
        // Common case: next byte is available
        matches = (buffer[pos] == value);
    } else {
        byte nextByte = 0;
        try {
            // Slow case: next byte is not read
            nextByte = readByteStrict();
            matches = (nextByte == value);
            // Only a byte that was read goes back; at the end of the response there is none.
            unreadByte(nextByte);
        } catch (TdsException e) {
            // A failed read counts as no match.
            matches = false;
        }
    }
    
    return matches;
}

/**
 * Switch to using a new socket for the input stream.
 * @param s new socket
 * @throws TdsException
 */
public void setSocket(Socket s) throws TdsException
{
    try
    {
        // Later fillBuffer reads use the new stream; failure to get it is reported as TdsException
        // 1018 with the cause's text.
        socket = s;
        socketIn = socket.getInputStream();
    }
    catch(Exception e)
    {
        throw new TdsException(1018, e.toString());
    }
}
}
