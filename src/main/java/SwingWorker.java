/**
 * Background work for the uploader: a subclass gives construct(),
 * and start() runs it on a new thread.
 */
abstract class SwingWorker {

    public abstract Object construct();

    void start() {
        new Thread(new Runnable() {
            public void run() {
                construct();
            }
        }).start();
    }
}
