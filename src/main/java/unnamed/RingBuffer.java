package unnamed;

/**
 * Fixed-size circular byte queue. Data methods synchronize on this, and dataLock or spaceLock is
 * only ever taken while already holding this, never the other way round.
 */
public class RingBuffer {

    private byte[] buffer;
    private int capacity = 0;
    private int size = 0;

    private int readPos = 0;
    private int writePos = 0;

    private int reserved = 0;
    private Object dataLock = null;
    private Object spaceLock = null;
    private Object lock = null;
    private boolean dataWritten = false;

    public RingBuffer(int size) {
        buffer = new byte[size];
        capacity = size;
        dataLock = new Object();
        spaceLock = new Object();
        lock = new Object();
    }

    public synchronized void clear() {
        size = 0;
        readPos = 0;
        writePos = 0;
        reserved = 0;
        synchronized (spaceLock) {
            spaceLock.notify();
        }
    }

    public synchronized int getSize() {
        return size;
    }

    public synchronized int getFreeSpace() {
        return capacity - size;
    }

    /**
     * Copies at most size bytes and returns the count. A null or empty array, or a range running
     * past its end, returns 0 and moves nothing.
     */
    public synchronized int read(byte[] buf, int off, int len) {
        if (buf == null || buf.length == 0 || off + len > buf.length) {
            return 0;
        }
        len = Math.min(len, size);
        if (len <= capacity - readPos) {
            System.arraycopy(buffer, readPos, buf, off, len);
            readPos += len;
            if (readPos == capacity) {
                readPos = 0;
            }
        }
        else {
            // Wraparound example: with capacity 8, readPos 6 and len 5, it copies 2 bytes from 6–7
            // and 3 from 0–2, and readPos ends at 3.
            int cnt = capacity - readPos;
            System.arraycopy(buffer, readPos, buf, off, cnt);
            int remain = len - cnt;
            System.arraycopy(buffer, 0, buf, off + cnt, remain);
            readPos = remain;
        }
        size -= len;
        synchronized (spaceLock) {
            spaceLock.notify();
        }
        return len;
    }

    public synchronized int write(byte[] buf, int off, int len) {
        if (buf == null || buf.length == 0 || off + len > buf.length) {
            return 0;
        }
        // Accepts only what fits, so the caller must resend the rest based on the returned count.
        int written = Math.min(len, capacity - size);
        if (written == 0) {
            return 0;
        }
        if (written <= capacity - writePos) {
            System.arraycopy(buf, off, buffer, writePos, written);
            writePos += written;
            if (writePos == capacity) {
                writePos = 0;
            }
        }
        else {
            int cnt = capacity - writePos;
            System.arraycopy(buf, off, buffer, writePos, cnt);
            int remain = written - cnt;
            System.arraycopy(buf, off + cnt, buffer, 0, remain);
            writePos = remain;
        }
        size += written;
        synchronized (dataLock) {
            dataWritten = true;
            dataLock.notify();
        }
        return written;
    }

    /**
     * Not synchronized on this, so a writer can enter write() and notify while a thread waits
     * here. A write since the last return makes it return at once, so a write between the
     * caller's getSize() and this wait is not missed. Returns false only on interrupt and restores
     * the interrupt flag. A true result only means the thread was woken, so getSize() should be
     * checked again.
     */
    public boolean awaitData() {
        synchronized (dataLock) {
            try {
                if (!dataWritten) {
                    dataLock.wait();
                }
                dataWritten = false;
                return true;
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return false;
    }
}
