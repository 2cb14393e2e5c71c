/*
 * Tests TdsInputBuffer by pairing a loopback client socket with a peer socket that writes TDS
 * packets framed by tds(). Each test builds a fresh connection whose releaseBuffer override
 * records the released buffers, so tests can count them after reset or drainToPipe. send writes
 * all at once or, given cut offsets, from a thread with pauses, which makes the reader put
 * together headers and payloads split across socket reads. The tests cover typed reads, streams
 * and readers, lookahead and pushback, draining into the pipe, reset, and the error codes 1001,
 * 1029, 1032 and 1069.
 */
package com.ibm.fluidquery.jdbc.sqlserver;

import static java.nio.charset.StandardCharsets.UTF_16LE;
import static org.junit.jupiter.api.Assertions.*;

import com.ibm.fluidquery.jdbc.sqlserver.tds.TdsConnection;
import com.ibm.fluidquery.jdbc.sqlserver.tds.TdsRequest;
import com.ibm.fluidquery.sqlserverutil.CharsetConverter;
import com.ibm.fluidquery.sqlserverutil.TdsException;
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.function.Executable;

/** TdsInputBuffer over loopback; the far end writes TDS packets built here. */
class TdsInputBufferTest
{
    /**
     * Every buffer passed to releaseBuffer, in order; tests check its size to count how many were
     * given back.
     */
    private final List<byte[]> released = new ArrayList<>();
    private ServerSocket server;
    private Socket client;
    /**
     * client is the side under test; peer is the far end that the tests write to.
     */
    private Socket peer;
    private TdsConnection c;
    private TdsInputBuffer in;

    @BeforeEach
    void open() throws Exception
    {
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        client = new Socket(server.getInetAddress(), server.getLocalPort());
        peer = server.accept();
        peer.setTcpNoDelay(true);
        SQLServerImplConnection settings = new SQLServerImplConnection();
        // Both this timeout and the socket's own SO_TIMEOUT are set here. The timeout tests show
        // 1069 where the two agree and 1029 where only the socket's differs.
        settings.socketTimeout = 5000;
        client.setSoTimeout(5000);
        c = new TdsConnection(settings, client)
        {
            @Override
            public void releaseBuffer(byte[] b)
            {
                released.add(b);
                super.releaseBuffer(b);
            }
        };
        c.packetSize = 512;   // buffer 2*512+8, pipe 512
        in = new TdsInputBuffer(c, client, c.packetSize, new CharsetConverter());
    }

    @AfterEach
    void close() throws Exception
    {
        client.close();
        peer.close();
        server.close();
    }

    /** Frames a payload into packets of at most n payload bytes; the last has status 0x01. */
    static byte[] tds(int n, byte[] payload)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int off = 0;
        int id = 1;
        do
        {
            // Example: a 1500-byte payload with n 504 gives payloads of 504, 504 and 492, header
            // lengths 512, 512 and 500, and status 0, 0, 1. An empty payload still gives one
            // 8-byte packet with status 1, since the loop runs once.
            int len = Math.min(n, payload.length - off);
            byte last = (byte)(off + len == payload.length ? 1 : 0);
            // Header: type 4, status, big-endian length including the 8 header bytes, SPID 0, a
            // packet id counting from 1, and window 0.
            out.writeBytes(new byte[] {4, last, (byte)((len + 8) >> 8), (byte)(len + 8), 0, 0, (byte)id++, 0});
            out.write(payload, off, len);
            off += len;
        } while(off < payload.length);
        return out.toByteArray();
    }

    /** The far end writes data at once, or from a thread in pieces split at the cuts with pauses. */
    private void send(byte[] data, int... cuts) throws IOException
    {
        // With cuts 3 and 9, the peer writes [0,3), [3,9) and [9,end), pausing 30 ms after each of
        // the first two pieces. Cuts must rise and stay within the data.
        if(cuts.length == 0)
            peer.getOutputStream().write(data);
        else
            new Thread(() ->
            {
                try
                {
                    int from = 0;
                    for(int cut : cuts)
                    {
                        peer.getOutputStream().write(data, from, cut - from);
                        Thread.sleep(30);
                        from = cut;
                    }
                    peer.getOutputStream().write(data, from, data.length - from);
                }
                catch(Exception e)
                {
                }
            }).start();
    }

    static byte[] seq(int n)
    {
        byte[] b = new byte[n];
        for(int i = 0; i < n; i++)
            b[i] = (byte)(i * 31 + 7);
        return b;
    }

    static byte[] cat(byte[]... parts)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for(byte[] p : parts)
            out.writeBytes(p);
        return out.toByteArray();
    }

    static byte[] le(int v)
    {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v).array();
    }

    static int code(Executable e)
    {
        // Returns the error code of the TdsException that the executable must throw.
        return assertThrows(TdsException.class, e).errorCode;
    }

    /** Reads to - from bytes and checks them against p[from, to). */
    private void expect(byte[] p, int from, int to) throws TdsException
    {
        byte[] b = new byte[to - from];
        // readBytes must return the full count in one call, even when the range crosses packets.
        assertEquals(b.length, in.readBytes(b, 0, b.length));
        assertArrayEquals(Arrays.copyOfRange(p, from, to), b);
    }

    private static byte[] typedValues()
    {
        ByteBuffer b = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
        // The order switches to big-endian for the two big-endian values and back again. The
        // layout must match readTypedValues step by step.
        b.put((byte)-5).put((byte)0xF0).putShort((short)-2).order(ByteOrder.BIG_ENDIAN).putShort((short)-300)
            .putInt(0x01020304).order(ByteOrder.LITTLE_ENDIAN).putShort((short)0xFFFE).putInt(-123456)
            .putInt(0xFFFFFFFE).putFloat(1.5f).putLong(-1234567890123L).putDouble(Math.PI)
            .put("Grüß".getBytes(UTF_16LE)).put(new byte[3]).put("xyz".getBytes(UTF_16LE)).put((byte)42);
        // Only the 58 bytes written are kept.
        return Arrays.copyOf(b.array(), b.position());
    }

    private void readTypedValues() throws TdsException
    {
        in.ensurePacket();
        assertEquals(-5, in.readByte());
        assertEquals(0xF0, in.readUnsignedByte());
        assertEquals(-2, in.readShortLE());
        assertEquals(-300, in.readShortBE());
        assertEquals(0x01020304, in.readIntBE());
        assertEquals(0xFFFE, in.readUnsignedShortLE());
        assertEquals(-123456, in.readIntLE());
        assertEquals(0xFFFFFFFEL, in.readUnsignedIntLE());
        assertEquals(1.5f, in.readFloat());
        assertEquals(-1234567890123L, in.readLongLE());
        assertEquals(Math.PI, in.readDouble());
        // The argument is a byte count: 8 bytes are the four UTF-16LE chars.
        assertEquals("Grüß", in.readUnicodeString(8));
        in.skip(3);
        char[] chars = new char[3];
        // readChars also takes bytes, 6 here, and returns the chars read, 3.
        assertEquals(3, in.readChars(6, chars));
        assertEquals("xyz", new String(chars));
        assertEquals(42, in.readByteFast());
        // The response is used up after the last byte: readByteStrict fails with 1001 and a lost
        // connection, and skip fails the same way.
        TdsException e = assertThrows(TdsException.class, in::readByteStrict);
        assertEquals(1001, e.errorCode);
        assertTrue(e.connectionLost);
        assertEquals(1001, code(() -> in.skip(1)));
        // reset lets the next round of typedReads start on a fresh response.
        in.reset();
    }

    @Test
    void typedReads() throws Exception
    {
        // Payload sizes 500, 7 and 1 put each value wholly inside one packet, across packet edges,
        // or one byte per packet.
        for(int n : new int[] {500, 7, 1})
        {
            send(tds(n, typedValues()));
            readTypedValues();
        }
        // Payloads of 5 with irregular cuts split headers as well as values between socket reads.
        send(tds(5, typedValues()), 3, 9, 20, 31, 50, 90);
        readTypedValues();
    }

    @Test
    void multiPacketResponseSplitAcrossSocketReads() throws Exception
    {
        byte[] p = seq(1500);
        // The cuts fall inside the first header (1, 8), on packet edges (512) and mid-payload, so
        // the reader must wait for partial headers.
        send(tds(504, p), 1, 8, 9, 100, 511, 512, 515, 520, 700, 1030, 1500);
        in.ensurePacket();
        // 600 crosses the first edge at payload 504. The later read from 901 crosses the second at
        // 1008, and one byte past 1500 gives 1001.
        expect(p, 0, 600);
        in.skip(300);
        assertEquals(p[900], in.readByte());
        expect(p, 901, 1500);
        assertEquals(1001, code(() -> in.readBytes(new byte[1], 0, 1)));
    }

    @Test
    void reset() throws Exception
    {
        // An empty TdsRequest is made active so the test can see whether reset clears it.
        TdsRequest request = new TdsRequest(c, in, c.output, 3) { };
        c.setActiveRequest(request);
        // The cut at 700 means most of the response is still on its way when reset runs. The
        // second half only passes if reset reads through to the final packet.
        send(tds(504, seq(1500)), 700);
        in.ensurePacket();
        in.readIntLE();
        in.reset();
        assertEquals(1, released.size());
        assertSame(request, c.activeRequest);   // nothing followed the final packet
        send(cat(tds(504, new byte[] {1, 2}), tds(504, new byte[] {3, 4})));
        // Waits until both 10-byte responses are on the client socket, so reset finds bytes after
        // the first final packet.
        while(client.getInputStream().available() < 20)
            Thread.sleep(5);
        in.ensurePacket();
        assertEquals(1, in.readByte());
        in.reset();   // the bytes after the final packet are read and dropped too
        assertNull(c.activeRequest);
        assertEquals(2, released.size());
    }

    @Test
    void streams() throws Exception
    {
        byte[] hi = "hi".getBytes(UTF_16LE);
        // Payload in order: 10 plain bytes and A; chunks abc and de ended by a zero length, then
        // B; 6 plain bytes of which only U is read, then C; chunks closed after one byte, then D;
        // héllo as 10 UTF-16LE bytes, then E; hi in chunks of 3 and 1 bytes, then F; a chunk of 3
        // with only one byte behind it.
        send(tds(7, cat("0123456789A".getBytes(), le(3), "abc".getBytes(), le(2), "de".getBytes(), le(0),
            "BUVWXYZC".getBytes(), le(4), "wxyz".getBytes(), le(3), "123".getBytes(), le(0), "D".getBytes(),
            "héllo".getBytes(UTF_16LE), "E".getBytes(), le(3), Arrays.copyOf(hi, 3), le(1), new byte[] {hi[3]},
            le(0), "F".getBytes(), le(3), "a".getBytes())));
        in.ensurePacket();
        // As the layout shows, readStream(len, false) reads len plain bytes, and readStream(0,
        // true) reads 4-byte little-endian chunk lengths until a zero chunk.
        InputStream s = in.readStream(10, false);
        assertEquals('0', s.read());
        assertEquals(9, s.read(new byte[20], 0, 20));
        assertEquals(-1, s.read());
        assertEquals('A', in.readByte());
        assertEquals("abcde", new String(in.readStream(0, true).readAllBytes()));
        assertEquals('B', in.readByte());
        s = in.readStream(6, false);
        assertEquals('U', s.read());
        // Closing a partly read stream skips the rest of its value, so the next readByte lands on
        // C; the chunked case after it works the same way.
        s.close();
        assertEquals('C', in.readByte());
        s = in.readStream(0, true);
        assertEquals('w', s.read());
        s.close();
        assertEquals('D', in.readByte());
        assertEquals("héllo", new BufferedReader(in.readReader(10, false)).readLine());
        assertEquals('E', in.readByte());
        assertEquals("hi", new BufferedReader(in.readReader(0, true)).readLine());   // a char split by chunks
        assertEquals('F', in.readByte());
        s = in.readStream(0, true);   // the response ends inside the chunk
        assertEquals('a', s.read());
        assertThrows(IOException.class, s::read);
        assertEquals(0, in.readByte());   // the end of the response reads as 0
        // Past the end, a stream fails on its first read instead of returning -1.
        assertThrows(IOException.class, in.readStream(1, false)::read);
    }

    @Test
    void lookAhead() throws Exception
    {
        byte[] p = seq(1008);
        send(tds(504, p), 512);   // the second packet comes after the first is consumed
        in.ensurePacket();
        in.skip(503);
        // The 504 bytes skipped in total used up the first packet.
        assertTrue(in.peekByteEquals(p[503]));
        in.skip(1);
        assertTrue(in.peekByteEquals(p[504]));   // reads the next packet and unreads the byte
        // The 3 counts the current byte as 1, so it looks at p[506]; p[505] in the second list
        // does not match.
        assertTrue(in.peekByteMatchesAny(3, new byte[] {9, p[506]}));
        assertFalse(in.peekByteMatchesAny(3, new byte[] {p[505]}));
        // Two bytes go back, low byte first in read order, so readUnsignedShortLE returns 0xBEEF.
        in.unreadShort(0xBEEF);
        assertEquals(0xBEEF, in.readUnsignedShortLE());
        expect(p, 504, 1007);
        // Only p[1007] is left, so no second byte ahead exists and nothing matches, although the
        // list holds p[1007] itself.
        assertFalse(in.peekByteMatchesAny(2, new byte[] {0, p[1007]}));   // one byte left
        assertEquals(p[1007], in.readByteStrict());
        assertFalse(in.peekByteEquals((byte)0));   // at the end
        assertEquals(1001, code(in::readByteStrict));
        for(int i = 199; i >= 0; i--)
            in.unreadByte(p[i]);   // beyond the buffer: pushback, which grows past 128
        in.skip(50);
        expect(p, 50, 200);
        // After the pushed-back bytes the response is over, and readByte gives 0 there.
        assertEquals(0, in.readByte());
    }

    @Test
    void drainToPipe() throws Exception
    {
        byte[] p = seq(300), f = tds(100, p);
        // Only the first packet, 100 of the 300 payload bytes, is on the socket before reading
        // starts.
        send(Arrays.copyOf(f, 108));
        in.ensurePacket();
        expect(p, 0, 100);
        // The two unread bytes must come out ahead of the drained rest.
        in.unreadByte(p[99]);
        in.unreadByte(p[98]);
        send(Arrays.copyOfRange(f, 108, f.length));
        // The remaining 200 bytes fit in the 512-byte pipe, so drainToPipe returns true and one
        // buffer is released.
        assertTrue(in.drainToPipe());
        assertEquals(1, released.size());
        expect(p, 98, 300);
        assertEquals(0, in.readByte());
    }

    @Test
    void drainToPipeWhenThePipeFills() throws Exception
    {
        byte[] p = seq(1500);
        send(tds(504, p));
        in.ensurePacket();
        assertEquals(p[0], in.readByte());
        // The 1499 unread bytes do not fit in the 512-byte pipe, so drainToPipe returns false. The
        // reads below go through the pipe first, then the stashed buffer.
        assertFalse(in.drainToPipe());
        expect(p, 1, 401);
        in.flush();
        in.skip(200);   // through the pipe's last 112 bytes into the stashed buffer
        expect(p, 601, 1500);
        // The second drain fills the pipe as well, before the reset below.
        send(tds(504, seq(1500)));
        in.reset();
        in.ensurePacket();
        assertFalse(in.drainToPipe());
        in.reset();   // discards the pipe, the stashed buffer and the rest on the socket
        assertEquals(2, released.size());
        send(tds(504, new byte[] {5}));
        in.ensurePacket();
        assertEquals(5, in.readByte());
    }

    @Test
    void configuredSocketTimeoutGives1069() throws Exception
    {
        c.settings.socketTimeout = 200;
        client.setSoTimeout(200);
        // Nothing is sent, so ensurePacket times out after 200 ms. With the socket timeout equal
        // to settings.socketTimeout, the code is 1069 and timedOut stays false.
        assertEquals(1069, code(in::ensurePacket));
        assertFalse(in.timedOut);
    }

    @Test
    void otherTimeoutGives1029AndEnsurePacketResumes() throws Exception
    {
        byte[] p = seq(800), f = tds(504, p);
        // 300 bytes are the header plus 292 payload bytes of the 512-byte first packet.
        send(Arrays.copyOf(f, 300));
        client.setSoTimeout(100);
        in.ensurePacket();
        expect(p, 0, 292);
        // The timeout hits mid-packet with the socket timeout unlike the configured one. The code
        // is 1029, the connection is not marked lost, and timedOut is set.
        TdsException e = assertThrows(TdsException.class, in::readByteStrict);
        assertEquals(1029, e.errorCode);
        assertFalse(e.connectionLost);
        assertTrue(in.timedOut);
        send(Arrays.copyOfRange(f, 300, f.length));
        client.setSoTimeout(5000);
        // ensurePacket resumes the same packet after the timeout, so no byte is lost or read
        // twice.
        in.ensurePacket();
        assertFalse(in.timedOut);
        expect(p, 292, 800);
    }

    @Test
    void resetConnectionGives1032() throws Exception
    {
        send(Arrays.copyOf(tds(504, seq(800)), 512));   // the first packet only
        in.ensurePacket();
        in.skip(504);
        // Linger 0 makes close send a TCP reset instead of a normal end of stream, which gives
        // 1032 rather than 1001.
        peer.setSoLinger(true, 0);
        peer.close();
        TdsException e = assertThrows(TdsException.class, () -> in.skip(1));
        assertEquals(1032, e.errorCode);
        assertTrue(e.connectionLost);
    }

    @Test
    void endOfStreamInsideTheResponseGives1001() throws Exception
    {
        // 600 bytes are the first packet plus the header and 80 payload bytes of the second. The
        // peer then ends the stream, so the skip runs out after 584 bytes.
        send(Arrays.copyOf(tds(504, seq(800)), 600));
        peer.shutdownOutput();
        in.ensurePacket();
        assertEquals(1001, code(() -> in.skip(800)));
    }

    @Test
    void setSocketSwitchesTheSocket() throws Exception
    {
        try(Socket client2 = new Socket(server.getInetAddress(), server.getLocalPort()); Socket peer2 = server.accept())
        {
            // From here on reads come from client2. peer2 writes there, while the old peer stays
            // silent.
            in.setSocket(client2);
            peer2.getOutputStream().write(tds(504, new byte[] {2, 3}));
            in.ensurePacket();
            // Bytes 2 and 3 read little-endian make 0x0302.
            assertEquals(0x0302, in.readShortLE());
        }
    }
}
