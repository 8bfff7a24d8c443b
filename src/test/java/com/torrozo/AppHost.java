package com.torrozo;

import java.net.URI;

import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import stubs.ShadowP2PSClient;
import stubs.StandInServer;

/** The host's part that a device gives the app, shared by the tests and the start command. */
public final class AppHost {
    private static final int STALL_MS = 3_600_000;

    private AppHost() {
    }

    /** Starts the stand-in server and wires what the host hands the app. */
    public static void start() throws Exception {
        StandInServer.start();
        wire();
    }

    /** The host wiring alone, for tests that need no outside server. */
    public static void wire() {
        // Binding P2PSService creates it and hands its binder to the client as a device does,
        // also for the bind that the Application makes in onCreate before any test code runs:
        // robolectric.bindRealServices=true (surefire argLine in the pom).

        // The device's decoders (Robolectric's pass through): a whole AAC frame's PCM fits a buffer.
        for (String mime : new String[] {"OMX.google.aac.decoder", "audio/mp4a-latm", "video/avc", "video/hevc"}) {
            ShadowMediaCodec.addDecoder(mime, new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> out.put(in)));
        }
        // The system MediaPlayer: a stream from the service's loopback port plays what the client
        // serves of its file, then waits for more data (the stream is not closed), as a network
        // stream does; any other source plays 10 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String url = ReflectionHelpers.getField(source, "dataSource");
            ShadowP2PSClient client = ShadowP2PSClient.SERVERS.get(URI.create(url).getPort());
            if (client == null) {
                return new ShadowMediaPlayer.MediaInfo(10000, 0);
            }
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(client.remaining() + STALL_MS, 0);
            info.scheduleBufferUnderrunAtOffset(client.remaining(), STALL_MS);
            return info;
        });
    }
}
