/*
 * Polls an update descriptor at a fixed interval on a background thread. When the descriptor
 * advertises a higher version code than the installed one, it downloads the installer into the app
 * files directory and resumes a partial file when the cached descriptor matches. Each round
 * fetches JSON from manager.url, parses it through UpdateManager.parseInfo and compares it with
 * the descriptor saved beside the installer. It then resumes or restarts the download and checks
 * the file hash. A verified file sets manager.installReady and posts an InstallTask to the
 * manager's handler, and the loop ends once manager.thread points elsewhere or the sleep is
 * interrupted.
 */
package app.update;

import app.util.HashUtil;

import app.text.format.util.FileNames;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

public class DownloadThread extends Thread
{
    public final UpdateManager manager;

    public DownloadThread(UpdateManager manager) {
        this.manager = manager;
    }
    @Override
    public void run()
    {
        while (true) {
            // Assigning another thread or null to manager.thread is how a running loop is told to
            // stop; the check runs once per round.
            if (this != manager.thread) {
                break;
            }

            // Stays null when the request or parsing fails, which skips the download step and goes
            // straight to the sleep.
            UpdateManager.VersionInfo alt = null;

            try {
                URL url = new URL(manager.url);
                HttpURLConnection  c = (HttpURLConnection) url.openConnection();
                try {
                    InputStream is = c.getInputStream();
                    InputStreamReader reader = new InputStreamReader(is, "utf8");
                    char[] buffer = new char[1024];
                    int read;
                    String info = "";
                    while ((read=reader.read(buffer)) != -1) {
                        info += new String(buffer, 0, read);
                    }
                    alt = manager.parseInfo(info);
                } finally {
                    c.disconnect();
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }

            // Only a strictly higher version code starts a download; an equal or lower one just
            // waits for the next round.
            if (alt != null && alt.versionCode > manager.versionCode) {
                // Both names come from the package name, so the installer and its descriptor sit
                // side by side and are reused across rounds.
                File file = new File(manager.filesDir, FileNames.buildName(new StringBuilder(), manager.packageName, ".apk"));
                File info = new File(manager.filesDir, FileNames.buildName(new StringBuilder(), manager.packageName, ".json"));

                UpdateManager.VersionInfo cached = null;
                // The cached descriptor records which version the bytes already on disk belong to;
                // if it is missing or cannot be parsed, cached stays null and the partial file is
                // deleted below.
                if (info.exists() && info.isFile() && info.canRead()) {
                    try {
                        FileInputStream is = new FileInputStream(info);
                        try {
                            InputStreamReader reader = new InputStreamReader(is, "utf8");
                            char[] buffer = new char[1024];
                            int read;
                            String text = "";
                            while ((read=reader.read(buffer)) != -1) {
                                text += new String(buffer, 0, read);
                            }
                            cached = manager.parseInfo(text);
                        } finally {
                            is.close();
                        }
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                // the partial download belongs to another version: start over
                if (cached == null
                        || alt.fileSize != cached.fileSize
                        || alt.versionCode != cached.versionCode
                        || !alt.hash.equals(cached.hash))
                {
                    file.delete();
                }

                info = new File(manager.filesDir, FileNames.buildName(new StringBuilder(), manager.packageName, ".json"));

                // The new descriptor is written before downloading so a later round can match the
                // bytes on disk to this version; a write failure is only logged.
                try {
                    FileOutputStream os = new FileOutputStream(info);
                    try {
                        os.write(alt.json.getBytes(Charset.forName("utf8")));
                    } finally {
                        os.close();
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }

                boolean downloadComplete = false;
                RandomAccessFile raf = null;
                HttpURLConnection connection = null;
                try {
                    raf = new RandomAccessFile(file, "rw");
                    // The current length is the resume offset: with 400000 of 1000000 bytes on
                    // disk, the request asks for bytes=400000- and writing starts at offset
                    // 400000.
                    long downloaded = raf.length();
                    // Stays true when the file already has the advertised size, so an equal-length
                    // file goes straight to the hash check without any request.
                    boolean verify = true;
                    if (downloaded > alt.fileSize) {
                        // larger than expected: replace it with an empty file
                        raf.close();
                        raf = null;
                        file.delete();
                        // verify is still true here, so the new empty file is hashed and, on a
                        // mismatch, deleted; the download itself happens on a later round.
                        raf = new RandomAccessFile(file, "rw");
                    }
                    else if (downloaded < alt.fileSize) {
                        // resume the download where it stopped
                        URL url = new URL(alt.installer);
                        connection = (HttpURLConnection) url.openConnection();
                        connection.addRequestProperty("Range", "bytes=" + downloaded + "-");
                        InputStream is = connection.getInputStream();
                        // Only a 206 answer means the range was honoured; otherwise the file
                        // pointer stays at offset 0 where RandomAccessFile opened it, so a full
                        // body overwrites the file from the start.
                        if (connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {
                            raf.seek(downloaded);
                        }
                        byte[] buffer = new byte[1024];
                        int read;
                        while ((read=is.read(buffer)) != -1
                                && this == manager.thread) {
                            raf.write(buffer, 0, read);
                        }
                        // an incomplete file is kept for the next attempt
                        verify = raf.length() == alt.fileSize;
                    }
                    if (verify) {
                        // Makes the file readable and executable for every user but writable only
                        // by its owner.
                        file.setReadable(true, false);
                        file.setWritable(true, true);
                        file.setExecutable(true, false);
                        // Only an exact match with the descriptor hash, which parseInfo
                        // lowercases, counts as complete; a null hash or a mismatch deletes the
                        // file so a later round downloads it again.
                        String hash = HashUtil.fileHash(file);
                        if (hash != null && hash.equals(alt.hash)) {
                            downloadComplete = true;
                        }
                        else {
                            file.delete();
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    try {
                        if (raf != null)
                            raf.close();
                        if (connection != null) {
                            connection.disconnect();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        // A failure while closing the file or connection withdraws a success found
                        // earlier.
                        downloadComplete = false;
                    }
                }

                if (downloadComplete) {
                    // InstallTask reads installReady when it runs, so the flag is set before the
                    // task is posted.
                    manager.installReady = true;
                    manager.handler.post(new InstallTask(manager, alt));
                }
                else {
                    manager.installReady = false;
                }
            }

            try {
                // intervalMs is read on each round, so a change affects the next wait; an
                // interrupt during the sleep ends the thread.
                Thread.sleep(manager.intervalMs);
            }
            catch (InterruptedException ex) {
                break;
            }
        }
    }
}
