/*
 * Uploads local files and folder trees over HTTP and reports progress through fields that callers
 * poll. Each go method resets the counters, marks the task active and starts a SwingWorker whose
 * construct builds an ActualTask. The ActualTask constructor does all the work: it sums every file
 * size into lengthOfTask, then calls uploadFiles. uploadFiles sends the plain files of one folder
 * level in a single multipart POST, then asks FileServlet to create each subfolder and recurses
 * into it. active is cleared in a finally block, so done turns true after both success and
 * failure.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Random;

/**
 * Uploads files and folders to the server and tracks the progress.
 */

class UploadFiles {
    /**
     * Total bytes to send, summed before sending starts.
     */
    private long lengthOfTask;
    /**
     * Bytes sent so far across every folder level. fileLength and fileCurrent track only the file
     * in progress.
     */
    private long current = 0;
    private long fileCurrent;
    private long fileLength;
    private String statMessage;
    private String destPath;
    /**
     * Set by go and cleared only in ActualTask's finally block; done returns its negation.
     */
    private boolean active = false;

    /**
     * Shared read buffer whose length also sets the chunk size of the POST body.
     */
    static byte[] transBuffer = new byte[1024];
    static byte[] crlf = {13,10};
    /**
     * Part header written before each file name; the closing quote follows the name.
     */
    static byte[] contDisp = "Content-Disposition: form-data; name=\"UploadFile\"; filename=\"".getBytes();
    static byte[] contLen = "Content-Length: ".getBytes();

    UploadFiles() {
        lengthOfTask = 0;
    }

    /**
     * Resets the same counters as the array form; ActualTask turns the list into a File array.
     */
    void go(final List transData, String destPath) {
        active = true;
        this.destPath = destPath;
        statMessage = "Gathering Information...";
        DNDUpload.statusText.append(statMessage + "\n");
        current = 0;
        lengthOfTask = 0;
        fileLength = 0;


        new SwingWorker() {
            public Object construct() {
                return new ActualTask(transData);
            }
        }.start();
    }

    void go(final File[] fileArray, String destPath)
    {
        active = true;
        this.destPath = destPath;
        statMessage = "Gathering Information...";
        DNDUpload.statusText.append(statMessage + "\n");
        current = 0;
        lengthOfTask = 0;
        fileLength = 0;

        new SwingWorker() {
            public Object construct() {
                return new ActualTask(fileArray);
            }
        }.start();
    }

    long getLengthOfTask() {
        return lengthOfTask;
    }

    /**
     * Percentage of the whole task: 512 of 2048 bytes gives 25. It stays 0 while the total is
     * zero, which also avoids a division by zero.
     */
    int getCurrent() {
        if (lengthOfTask != 0) {
            return (int) (100.0 * current / lengthOfTask);
        }

        return 0;
    }

    /**
     * The same percentage for the file being sent; fileCurrent is reset for each file.
     */
    int getCurrentFile() {
        if (fileLength != 0) {
            return (int) (100.0 * fileCurrent / fileLength);
        }
        return 0;
    }

    void stop() {
    }

    boolean done() {
        return active?false:true;
    }

    String getMessage() {
        return statMessage;
    }

    /**
     * The actual upload task. This is executed in a background thread.
     */
    class ActualTask {
        Thread owner;

        void uploadFiles(File[] files, String toPath) throws IOException {
            System.err.println("toPath = " + toPath);
            // A new boundary is made for each POST, that is, for each folder level.
            String boundary = "---------------------------" + new Random().nextInt();
            statMessage = "Connecting...";
            DNDUpload.statusText.append(statMessage + "\n");
            Thread.yield();
            URL url = new URL(toPath);
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setAllowUserInteraction(true);
            c.setDoInput(true);
            c.setDoOutput(true);
            c.setRequestMethod("POST");
            c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // send the body as it is written, not once it is all in memory
            c.setChunkedStreamingMode(transBuffer.length);
            OutputStream out = c.getOutputStream();


            // The body starts with "--B". Each file adds CRLF, its headers, a blank line, the
            // bytes, CRLF and "--B". The final "--" and CRLF turn the last boundary into "--B--".
            // A folder with no plain files still sends "--B--" followed by CRLF.
            out.write('-');
            out.write('-');

            out.write(boundary.getBytes());

            for(int i=0;i<files.length;i++)
            {
                System.err.println("Processing " + files[i].getName());
                if (!files[i].isDirectory()) {
                    String name = files[i].getName();
                    statMessage = "Uploading " + name.substring(name.lastIndexOf(File.pathSeparator) + 1);
                    DNDUpload.statusText.append(statMessage + "\n");
                    out.write(crlf);
                    out.write(contDisp);
                    out.write(files[i].getName().getBytes());
                    out.write('\"');
                    out.write(crlf);

                    // The part's Content-Length is the file size on disk, read before streaming.
                    fileLength = files[i].length();
                    out.write(contLen);
                    out.write(Long.toString(fileLength).getBytes());
                    out.write(crlf);
                    out.write(crlf);

                    FileInputStream fis = new FileInputStream(files[i]);
                    int count = 0;
                    fileCurrent = 0;
                    while (true) {
                        count = fis.read(transBuffer);
                        // Requests a garbage collection whenever free heap drops below 40960 bytes
                        // between reads.
                        if (Runtime.getRuntime().freeMemory() < 40960) {
                            System.err.println("doing gc");
                            System.gc();
                        }
                        if (count > 0) {
                            out.write(transBuffer, 0, count);
                            // current is never reset inside a task, so it reaches lengthOfTask
                            // once every file has been read in full.
                            current +=count;
                            fileCurrent += count;
                        }

                        // Stop at the end of the file
                        if ((count <= 0)) {
                            break;
                        }
                    }
                    fis.close();
                    out.write(crlf);
                    out.write('-');
                    out.write('-');
                    out.write(boundary.getBytes());
                    try{Thread.sleep(10);}catch(Exception e){};

                    System.err.println(name.substring(name.lastIndexOf(File.pathSeparator) + 1));
                }
            }

            // the last boundary closes the body
            out.write('-');
            out.write('-');
            out.write(crlf);
            out.close();
            // Reading the response code completes the request. Any status outside 200 to 202
            // aborts the whole task before any subfolder is handled.
            int uploadStatus = c.getResponseCode();
            System.err.println(uploadStatus);
            if (uploadStatus < 200 || uploadStatus > 202) {
                throw new IOException("Could not upload to " + toPath + " POST returned " + uploadStatus);
            }

            /* now uploaded all the files immediately in this directory so, process the directories */
            for(int i=0;i<files.length;i++)
            {
                System.err.println("Directory processing file " + files[i].getName());
                if (files[i].isDirectory()) {
                    String mkdirURLStr;
                    URL mkdirURL;
                    HttpURLConnection mkdirCon;
                    int port = url.getPort();
                    String host = url.getProtocol() + "://" + url.getHost();
                    if (port != -1) host += ":" + port;
                    // Generate URL for MKDIR and open it
                    mkdirURLStr = host + "/NetStorage/servlet/FileServlet?method=mkdir&filename=" + URLEncoder.encode(url.getFile() + files[i].getName(), "UTF-8");

                    mkdirURL = new URL(mkdirURLStr);
                    System.err.println("mkdirURL = " + mkdirURL.toString());
                    mkdirCon = (HttpURLConnection) mkdirURL.openConnection();
                    mkdirCon.setAllowUserInteraction(true);
                    mkdirCon.setDoInput(true);
                    mkdirCon.setDoOutput(false);
                    mkdirCon.setRequestMethod("GET");
                    int statusCode = mkdirCon.getResponseCode();
                    // Each folder must be created before its contents are sent; a failure also
                    // abandons the remaining folders.
                    if (statusCode < 200 || statusCode > 202) {
                        throw new IOException("Could not create folder " + files[i].getName() + " MKDIR returned " + statusCode);
                    }

                    // URLEncoder turns spaces into '+', which is replaced by "%20" for the path,
                    // so "My Docs" becomes "My%20Docs/".
                    uploadFiles(files[i].listFiles(), toPath + URLEncoder.encode(files[i].getName(), "UTF-8").replace("+", "%20") + "/");
                }
            }

        }


        /**
         * Folders add the total of their contents recursively, and the status text names each
         * folder as it is visited.
         */
        long getUploadSize(File[] files)
        {
            long length = 0;
            for(int i=0;i<files.length;i++)
            {
                if (files[i].isDirectory()) {
                    System.err.println("directory = " + files[i].getName());
                    statMessage = "Gathering Information... " + files[i].getName();
                    length+=getUploadSize(files[i].listFiles());
                } else {
                    length+=files[i].length();
                }
            }
            System.err.println("length = " + length);
            return length;
        }


        /**
         * Uploads the files in the given list to the destination path.
         */
        ActualTask(List transData) {
            // The whole upload runs inside this constructor, on the thread that builds it.
            // destPath comes from the enclosing go call.
            File[] files = (File[]) transData.toArray(new File[0]);

            try {
                Thread.sleep(10);
                lengthOfTask = getUploadSize(files);
                uploadFiles(files, destPath);
            } catch (Exception e) {
                e.printStackTrace(System.err);
                // the user sees that the upload stopped, and why
                statMessage = "Upload failed: " + e.getMessage();
                DNDUpload.statusText.append(statMessage + "\n");
            } finally {
                active = false;
            }
        }
        /**
         * Same steps for an array passed in directly.
         */
        ActualTask(File[] files) {
            try {
                Thread.sleep(10);
                lengthOfTask = getUploadSize(files);
                uploadFiles(files, destPath);
            } catch (Exception e) {
                e.printStackTrace(System.err);
                // the user sees that the upload stopped, and why
                statMessage = "Upload failed: " + e.getMessage();
                DNDUpload.statusText.append(statMessage + "\n");
            } finally {
                active = false;
            }
        }

        void setThread(Thread owner) {
            this.owner = owner;
        }
    }

}
