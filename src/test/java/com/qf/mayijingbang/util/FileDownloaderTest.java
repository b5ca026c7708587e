/*
 * Checks that FileDownloader writes into the folder it is given and refuses a file name that
 * resolves outside that folder before any request is made. The download helper turns the
 * listener's callbacks into a future that holds either the saved File or the Exception, so the
 * test can wait with a timeout and branch on the type. The server counts its requests, which shows
 * whether a refused download ever reached the network.
 */
package com.qf.mayijingbang.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileDownloaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The future completes with a File on success or with the Exception on error. Progress is
     * ignored, and any callback after the first one has no effect because complete does nothing
     * once the future is done.
     */
    private CompletableFuture<Object> download(String url, String dir, String name) {
        CompletableFuture<Object> result = new CompletableFuture<>();
        FileDownloader.getInstance().download(url, dir, name, new FileDownloader.DownloadListener() {
            @Override
            public void onComplete(File file) {
                result.complete(file);
            }

            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onError(Exception e) {
                result.complete(e);
            }
        });
        return result;
    }

    @Test
    public void savesIntoTheFolderAndRefusesANameThatLeavesIt() throws Exception {
        byte[] content = "apk bytes".getBytes("UTF-8");
        // Atomic because the server thread increments it while the test thread reads it.
        AtomicInteger requests = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(200, content.length);
            exchange.getResponseBody().write(content);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/app.apk";
            // The folder ends in "/" and the names begin with "/", so the joined path has a double
            // slash, and the check below compares canonical files.
            String dir = tmp.newFolder("Examplesoft").getPath() + "/";

            Object saved = download(url, dir, "/app.apk").get(10, TimeUnit.SECONDS);
            // File.equals compares path strings, so this passes only if the downloader hands back
            // a canonical File.
            assertEquals(new File(dir, "app.apk").getCanonicalFile(), saved);
            assertArrayEquals(content, Files.readAllBytes(((File) saved).toPath()));

            // "/../app.apk" resolves to the temporary root, which is the parent of the target
            // folder.
            Object refused = download(url, dir, "/../app.apk").get(10, TimeUnit.SECONDS);
            assertTrue(refused instanceof Exception);
            // The count is still 1, so the second name was refused before any request was made.
            assertEquals(1, requests.get());
            assertFalse(new File(tmp.getRoot(), "app.apk").exists());
        } finally {
            // Runs even when an assertion fails, so the port is always released.
            server.stop(0);
        }
    }
}
