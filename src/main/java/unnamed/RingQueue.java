/*
 * Fixed-capacity circular FIFO over an Object array: push writes at tail, poll takes from head,
 * both wrapping modulo the array length. Overfilling or polling empty throws RuntimeException.
 */
package unnamed;

public final class RingQueue
{
    public int size;
    private int tail;
    public int head;
    public Object[] buffer;
    public int cursor;

    public RingQueue(Object[] pBuffer)
    {
        if(pBuffer == null)
            throw new RuntimeException();
        buffer = pBuffer;
        // A supplied array starts full: the first poll returns element 0, and push throws until
        // something is polled.
        size = buffer.length;
    }

    public RingQueue(int initialSize)
    {
        if(initialSize < 1)
            throw new RuntimeException();
        buffer = new Object[initialSize];
    }

    public final Object poll()
    {
        int next = (head + 1) % buffer.length;
        if(size <= 0)
            throw new RuntimeException();
        Object temp = buffer[head];
        buffer[head] = null;
        head = next;
        --size;
        return temp;
    }

    public final Object peek(int i)
    {
        // i counts from the head, e.g. length 4, head 3, i 2 reads slot 1.
        return buffer[(i + head) % buffer.length];
    }

    public final void push(Object pVal)
    {
        int next = (tail + 1) % buffer.length;
        if (size >= buffer.length)
            throw new RuntimeException();
        buffer[tail] = pVal;
        tail = next;
        ++size;
    }

    public final void clear()
    {
        while(size > 0)
            poll();
        size = 0;
        cursor = 0;
        tail = 0;
        head = 0;
    }
}
