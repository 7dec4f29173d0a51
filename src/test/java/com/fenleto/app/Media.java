package com.fenleto.app;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The test media server on 127.0.0.1: serves files made in code, logs each request. */
final class Media implements AutoCloseable {
    final HttpServer server;
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** "path Header=value ..." for each request, for the comma-separated headers named in logHeader. */
    final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /**
     * Volatile because tests change it on their own thread while the handler reads it on the
     * server thread.
     */
    volatile String logHeader = "User-Agent";

    Media() throws IOException {
        // Port 0 lets the system pick a free port, and url() reads it back. The backlog of 0
        // leaves the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            StringBuilder line = new StringBuilder(path);
            // The list is split on commas without trimming, so names must be written with no
            // spaces. A header that is absent is logged as "null", because getFirst gives null and
            // StringBuilder appends it as that text.
            for (String header : logHeader.split(",")) {
                line.append(' ').append(header).append('=').append(exchange.getRequestHeaders().getFirst(header));
            }
            requests.add(line.toString());
            // The lookup uses the path only, so any query string is ignored.
            byte[] body = files.get(path);
            if (body == null) {
                // A length of -1 tells HttpServer that the response has no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            // Closing here also ends the 404 exchange, which opened no body stream.
            exchange.close();
        });
        // No executor is set, so requests are handled one at a time on the thread that start
        // creates.
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** 16-bit mono PCM WAV at 8 kHz: a tone that decodes under Robolectric. */
    static byte[] wav(int millis) {
        // For example, 10,000 ms gives 80,000 samples and 160,044 bytes. rate * millis overflows
        // an int above about 268 s.
        int rate = 8000;
        int samples = rate * millis / 1000;
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * samples).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own 8-byte header: 36 bytes of headers plus
        // the data.
        b.put(ascii("RIFF")).putInt(36 + 2 * samples).put(ascii("WAVE"));
        // The fmt chunk is 16 bytes: PCM format 1, one channel, the rate, a byte rate of rate*2, a
        // block align of 2 and 16 bits per sample.
        b.put(ascii("fmt ")).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        b.put(ascii("data")).putInt(2 * samples);
        for (int i = 0; i < samples; i++) {
            // A 440 Hz sine with peak 8000, well inside the signed 16-bit range.
            b.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate)));
        }
        return b.array();
    }

    /**
     * An HLS master playlist at /hls/master.m3u8 with two audio renditions (en, fr) and an English
     * WebVTT subtitle rendition whose cue reads "hello subtitle".
     */
    void hls() {
        // The single variant points at en.m3u8 and names the aud and subs groups, so English audio
        // and the English subtitles are the defaults.
        files.put("/hls/master.m3u8", ascii("#EXTM3U\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"English\",LANGUAGE=\"en\",DEFAULT=YES,AUTOSELECT=YES,URI=\"en.m3u8\"\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"French\",LANGUAGE=\"fr\",DEFAULT=NO,AUTOSELECT=YES,URI=\"fr.m3u8\"\n"
                + "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"subs\",NAME=\"English\",LANGUAGE=\"en\",DEFAULT=YES,AUTOSELECT=YES,URI=\"subs.m3u8\"\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=64000,CODECS=\"mp4a.40.2\",AUDIO=\"aud\",SUBTITLES=\"subs\"\n"
                + "en.m3u8\n"));
        for (String name : new String[] {"en", "fr"}) {
            // Each rendition is one 2 s VOD segment holding 86 ADTS frames.
            files.put("/hls/" + name + ".m3u8", playlist(name + ".aac"));
            files.put("/hls/" + name + ".aac", adts(86));
        }
        files.put("/hls/subs.m3u8", playlist("sub0.vtt"));
        // The timestamp map ties cue time 0 to MPEG-TS time 0, which matches the zero timestamp in
        // the ID3 tag that adts writes.
        files.put("/hls/sub0.vtt", ascii("WEBVTT\nX-TIMESTAMP-MAP=MPEGTS:0,LOCAL:00:00:00.000\n\n"
                + "00:00:00.000 --> 00:00:01.500\nhello subtitle\n"));
    }

    /**
     * Playlist type VOD plus ENDLIST marks the list as complete, so the player does not reload it
     * as live.
     */
    private static byte[] playlist(String segment) {
        return ascii("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n"
                + "#EXT-X-PLAYLIST-TYPE:VOD\n#EXTINF:2.0,\n" + segment + "\n#EXT-X-ENDLIST\n");
    }

    /** ADTS AAC frames after the ID3 timestamp tag that HLS packed audio starts with. */
    private static byte[] adts(int frames) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The owner is 44 characters plus a NUL, which is 45 bytes. frameSize adds the 8-byte
        // timestamp to give 53, and the tag size below comes to 63.
        byte[] owner = ascii("com.apple.streaming.transportStreamTimestamp\0");
        int frameSize = owner.length + 8;
        // 20 bytes are the 10-byte tag header and the 10-byte PRIV frame header.
        ByteBuffer id3 = ByteBuffer.allocate(20 + frameSize);
        // Sizes below 128 read the same as ID3's sync-safe integers.
        id3.put(ascii("ID3")).put((byte) 4).putShort((short) 0).putInt(10 + frameSize);
        // The PRIV frame holds the owner followed by a zero 8-byte timestamp.
        id3.put(ascii("PRIV")).putInt(frameSize).putShort((short) 0).put(owner).putLong(0);
        out.writeBytes(id3.array());
        byte[] payload = {0x21, 0x10, 0x04, 0x60, (byte) 0x8c, 0x1c};
        // Each frame is a 7-byte header with no CRC followed by the payload, 13 bytes in all.
        int length = 7 + payload.length;
        for (int f = 0; f < frames; f++) {
            // The 13-bit frame length is split into its top 2 bits, middle 8 bits and low 3 bits
            // across three bytes. A length of 13 gives 0x80, 0x01 and 0xBF.
            out.writeBytes(new byte[] {(byte) 0xFF, (byte) 0xF1, (byte) 0x50, (byte) (0x80 | (length >> 11)),
                    (byte) (length >> 3), (byte) (((length & 7) << 5) | 0x1F), (byte) 0xFC});
            out.writeBytes(payload);
        }
        return out.toByteArray();
    }

    static byte[] ascii(String text) {
        // The texts passed here are plain ASCII, for which UTF-8 gives one byte per character.
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
