/*
 * Periodically flushes shared counter tables on a background daemon thread: each pass saves
 * flagged counter values to XML properties, hands pending amounts to a CounterWriter, and drops
 * per-counter entries whose timestamps are older than a per-counter timeout. Callers own the
 * counters, values and pending tables and the lock object, and change values or pending data under
 * that lock so a flush sees a consistent snapshot. Every constructor configures and starts the
 * thread itself, and run registers it in a static table that a JVM shutdown hook walks to do a
 * last writeData on each registered instance.
 */
package com.lornelor.counter;

import com.lornelor.util.XMLProperties;

import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**Description:
 * <p>计数器线程
 * 以一定时间确定是否把数据写入文件和数据库。
 */
public class CounterThread extends Thread {

    private static final Logger LOG = LoggerFactory.getLogger(CounterThread.class.getName());

    /**时间间隔，毫秒级 */
    private long interval;
    /**执行标记*/
    private boolean running = true;

    /**计数器容器*/
    private Hashtable counters = null;

    /**计数器值*/
    private Hashtable values = null;

    /**待写入的计数器值*/
    private Hashtable pendingValues = null;

    /**待写入计数的统计时间类型*/
    private Hashtable pendingTimeTypes = null;

    /**计数器配置属性*/
    private XMLProperties properties = null;

    /**锁*/
    private Object lock = null;

    /**更新记数器 */
    private Hashtable updates = new Hashtable();

    /**ShutdownThread用来监听线程*/
    private static Hashtable threads = new Hashtable();

    /**ShutdownThread用来监听线程的锁*/
    private static byte[] threadsLock = new byte[0];

    /**计数器写入者*/
    private CounterWriter writer = null;

    /**应用属性名称*/
    protected String m_strApplicationAttributeName = null;
    /**
     * Gates only the info-level progress and timing messages in run and writeData; errors are
     * logged regardless.
     */
    private boolean logEnabled = false;
    /**
     * Used only to build the thread name; stays null until setContextName is called.
     */
    private String contextName;

    // shutdown hook
    static {

        // Registers one ShutdownThread per class load by calling Runtime.addShutdownHook through
        // reflection; if that method is not found, no hook is added and nothing is logged.
        Runtime runtime = Runtime.getRuntime();
        Class clazz = runtime.getClass();
        try {

            Method method = clazz.getMethod("addShutdownHook",
                    new Class[] { Thread.class });
            // The hook is made a normal-priority, daemon, named thread before it is handed to the
            // runtime.
            Thread shutdownThread = new CounterThread.ShutdownThread();
            CounterThread.ShutdownThread.setup((CounterThread.ShutdownThread) shutdownThread);
            method.invoke(runtime, new Object[] { shutdownThread });
        } catch (NoSuchMethodException latter) {
        // Noop, no such method

        } catch (IllegalArgumentException impossible) {
        // Noop
        } catch (Exception e) {

            LOG.error("创建数据库连接关闭监控线程时异常：", e);
        }
    }

    /**
     * Flushes every 600000 ms (ten minutes); no tables are supplied here, so writeData returns
     * false at its null check on each pass.
     */
    public CounterThread(String applicationAttributeName) {

        m_strApplicationAttributeName = applicationAttributeName;
        this.interval = 600000;

        configure();
        start();
    }

    /**
     * The interval argument is in seconds, e.g. 30 becomes 30000 ms of sleep between passes.
     */
    public CounterThread(String applicationAttributeName, long interval) {

        m_strApplicationAttributeName = applicationAttributeName;
        this.interval = interval * 1000;

        configure();
        start();
    }

    /**
     * 构造函数，在xml文件中配置
     * @param counters    计数容器
     * @param values     值容器
     * @param lock       锁
     * @param properties 计数器配置属性
     */
    public CounterThread(String applicationAttributeName, long interval,
            Hashtable counters, Hashtable values, Hashtable pendingValues,
            Hashtable pendingTimeTypes, Object lock, XMLProperties properties) {

        // The tables and lock are kept by reference, so changes the caller makes are seen by the
        // next flush.
        m_strApplicationAttributeName = applicationAttributeName;
        this.interval = interval * 1000;
        this.counters = counters;
        this.values = values;
        this.pendingValues = pendingValues;
        this.pendingTimeTypes = pendingTimeTypes;
        this.lock = lock;
        this.properties = properties;

        // A missing table or lock is only logged; the thread still starts and writeData then
        // returns false on every call.
        if ((this.counters == null) || (this.values == null) ||
                (this.pendingValues == null) ||
                (this.pendingTimeTypes == null) || (this.lock == null)) {

            LOG.error("Counter object is null");
            LOG.debug("Counter object is null");
        }

        // Without properties a default XMLProperties is created so writeData can still read
        // timeouts and store counts.
        if (this.properties == null) {

            this.properties = new XMLProperties(true, "yyyy-MM-dd");
        }

        configure();
        start();
    }

    /**
     * Same as the previous constructor but also installs the writer, so pending amounts go to
     * saveCounter from the first pass.
     */
    public CounterThread(String applicationAttributeName, long interval,
            Hashtable counters, Hashtable values, Hashtable pendingValues,
            Hashtable pendingTimeTypes, Object lock, CounterWriter writer,
            XMLProperties properties) {

        m_strApplicationAttributeName = applicationAttributeName;
        this.interval = interval * 1000;
        this.counters = counters;
        this.values = values;
        this.pendingValues = pendingValues;
        this.pendingTimeTypes = pendingTimeTypes;
        this.lock = lock;
        this.writer = writer;
        this.properties = properties;

        if ((this.counters == null) || (this.values == null) ||
                (this.pendingValues == null) ||
                (this.pendingTimeTypes == null) || (this.lock == null)) {

            LOG.error("Counter object is null");
            LOG.debug("Counter object is null");
        }

        if (this.properties == null) {

            this.properties = new XMLProperties(true, "yyyy-MM-dd");
        }

        configure();
        start();
    }

    /**
     * Ends the loop and wakes the sleeping thread, then flushes once more on the calling thread.
     */
    protected void finalize() throws Throwable {

        LOG.debug("Counter Thread End!");
        System.err.println("计数器线程结束！");
        running = false;
        this.interrupt();
        writeData();
        super.finalize();
    }

    /**
     *返回写入时间间隔，以秒为单位
     */
    public long getInterval() {

        // Integer division back to seconds, e.g. the 600000 ms default reports 600.
        return interval / 1000;
    }

    /**
     *设置写入时间间隔，以秒为单位
     */
    public boolean setInterval(long interval) {

        this.interval = interval * 1000;

        return true;
    }

    /**
     * Flags a counter so the next writeData stores its value and forwards its pending data;
     * returns false when newly flagged and true when already flagged, and writeData clears the
     * flag.
     */
    public boolean setUpdate(String counterName) {

        if (!updates.containsKey(counterName)) {

            updates.put(counterName, new Boolean(true));

            return false;
        } else {

            return true;
        }
    }

    public CounterWriter getCounterWriter() {

        return writer;
    }

    public void setCounterWriter(CounterWriter writer) {

        this.writer = writer;
    }

    /**
     * 设置属性，为守护线程，优先级为普通
     */
    private void configure() {

        // Priority and daemon status must be set before start, which is why every constructor
        // calls this first; as a daemon the thread does not keep the JVM alive.
        try {

            setPriority(java.lang.Thread.NORM_PRIORITY);
        } catch (NullPointerException e) {

            // Noop
        } catch (SecurityException e) {

            // Noop
        }

        try {
            setDaemon(true);
        } catch (Exception e) {

            // Noop
        }

        // setContextName later replaces this name with one ending in the context name.
        this.setName("计数器" + contextName);
    }

    /**
     * 执行主体
     */
    public void run() {

        // Registration lets the shutdown hook find this thread and flush it at JVM exit.
        synchronized (threadsLock) {

            threads.put(this, this);
        }

        // An exception from writeData is logged and the loop still sleeps and continues, so one
        // failing pass does not stop later flushes.
        while (running && !isInterrupted()) {

            /**
             * 取时间
             */
            try {
                long start = System.currentTimeMillis();

                writeData();
                if (logEnabled)
                    LOG.info(m_strApplicationAttributeName + "计数器写入历时" +
                            (System.currentTimeMillis() - start));
            } catch (Exception e) {

                LOG.error("write Data Error。", e);
            }

            try {

                // Catching an interrupt here clears the interrupt status, so after such an
                // interrupt the loop goes on unless running is false.
                sleep(interval);
            } catch (InterruptedException e) {

                // Noop
            }
        }

        // Only a stop through running removes the thread from the registry and performs a final
        // write; a thread that left the loop by interruption stays registered for the shutdown
        // hook.
        if (!running) {

            synchronized (threadsLock) {

                threads.remove(this);
            }

            try {

                writeData();
            } catch (Exception e) {

                LOG.error("write Data Error。", e);
            }
        }
    }

    /**
     * Returns false when any table or the lock is missing; otherwise walks every counter name,
     * persisting and forwarding its data when flagged, then expiring stale entries, and returns
     * true. Each value in counters must be a Hashtable mapping entry keys to Long timestamps in
     * milliseconds.
     */
    public boolean writeData() {

        // 判断锁是否正确
        if ((this.counters == null) || (this.values == null) ||
                (this.pendingValues == null) ||
                (this.pendingTimeTypes == null) || (this.lock == null)) {

            return false;
        }

        if (logEnabled)
            LOG.info(m_strApplicationAttributeName + "计数器开始写入");

        /**
         * 遍历计数器容器。
         */
        Enumeration keys = counters.keys();

        if (keys != null) {

            long timeOut = 0,
            currentTime = 0;
            String key,
            ikey;
            Hashtable hashtable;
            Enumeration ikeys;

            if (logEnabled)
                LOG.info(m_strApplicationAttributeName + "计数器数据数量"
                        + counters.size());

            while (keys.hasMoreElements()) {

                key = (String) keys.nextElement();
                hashtable = (Hashtable) counters.get(key);
                // Per-counter expiry in milliseconds from property timeOut_<name>, default 600000;
                // the current time is read once per counter so all its entries are judged against
                // the same instant.
                timeOut = properties.getPropertyLong("timeOut_" + key, 600000);
                currentTime = System.currentTimeMillis(); // 取得当前时间
                ikeys = hashtable.keys(); // 遍历key集合

                // Nothing is saved or forwarded unless setUpdate flagged the name and values holds
                // an entry for it.
                if (updates.containsKey(key) && values.containsKey(key)) {

                    // The value is read and stored as count_<name> under the caller's lock so it
                    // cannot change mid-save; the flag is removed only after properties.save
                    // returns without throwing.
                    synchronized (lock) {

                        long value = ((Long) values.get(key)).longValue();
                        properties.setProperty("count_" + key, value);

                        // 保存
                        properties.save();
                        updates.remove(key);
                    }
                    /**
                     * 把待写入的值和计数次数交给写入者，写入成功后移除已写入的部分
                     */
                    if ((writer != null) && pendingValues.containsKey(key)) {

                        // pendingTimeTypes must hold an Integer for every name in pendingValues,
                        // e.g. CounterWriter.TIME_TYPE_DAY. The amount is a snapshot, and the
                        // writer is called without holding the lock.
                        long pendingValue = ((Long) pendingValues.get(key)).longValue();
                        int timeType = ((Integer) pendingTimeTypes.get(key)).intValue();

                        try {
                            // On success the written snapshot is subtracted from the current
                            // amount, keeping anything added during the write, e.g. snapshot 5 and
                            // current 8 leave 3 pending; a rest of 0 removes the name from both
                            // pending maps. A false return keeps the whole amount for the next
                            // pass.
                            if (writer.saveCounter(key, pendingValue, timeType)) {

                                synchronized (lock) {

                                    long rest = ((Long) pendingValues.get(key)).longValue() - pendingValue;
                                    if (rest > 0) {
                                        pendingValues.put(key, new Long(rest));
                                    } else {
                                        pendingValues.remove(key);
                                        pendingTimeTypes.remove(key);
                                    }
                                }
                            }
                        } catch (Exception e) {

                            LOG.error("设置计数器值异常：" + key, e);
                        }
                    }
                }

                /**
                 * 遍历超时的条目，把它移除掉。
                 */
                if (ikeys != null) {

                    while (ikeys.hasMoreElements()) {

                        ikey = (String) ikeys.nextElement();

                        // 比较取得的当前时间是否大于记录时间加上超时时间
                        if (((Long) hashtable.get(ikey)).longValue() + timeOut <
                                currentTime) {

                            // An entry is dropped once its recorded time plus the timeout is
                            // before now, e.g. recorded 1000 with timeout 600000 expires once now
                            // exceeds 601000.
                            hashtable.remove(ikey);
                        }
                    }
                }
            } // end while

            return true;
        } else {

            LOG.error("key is null");

            return false;
        }
    }

    public void setIsLog(boolean isLog) {

        this.logEnabled = isLog;
    }

    public boolean isLog() {

        return this.logEnabled;
    }

    /**
     * @param contextName 上下文名称
     */
    public void setContextName(String contextName) {

        this.contextName = contextName;
        setName("计数器" + this.contextName);
    }

    /**
     * JVM shutdown hook that flushes every thread in the static registry, then empties it.
     */
    private static class ShutdownThread extends java.lang.Thread {

        private void setup() {

            try {

                setPriority(java.lang.Thread.NORM_PRIORITY);
            } catch (NullPointerException e) {

                // Noop
            } catch (SecurityException e) {

                // Noop
            }

            setDaemon(true);
            setName("关闭计数器线程");
        }

        /**
         * The method which is run when the virtual machine is shutting down.
         */
        public void run() {

            CounterThread.getLogger().debug("开始关闭计数器处理线程...");

            // Walks the registry without threadsLock; a failure in one thread's write is logged so
            // the others are still flushed.
            Enumeration es = CounterThread.getThreads().elements();
            CounterThread counterThread;

            if (es != null) {

                while (es.hasMoreElements()) {

                    counterThread = (CounterThread) es.nextElement();

                    if (counterThread != null) {

                        try {

                            counterThread.writeData();
                        } catch (Exception e) {

                            CounterThread.getLogger().error("write Data Error。", e);
                        }
                    }
                }

                CounterThread.getThreads().clear();
            }
        }

        static void setup(CounterThread.ShutdownThread shutdownthread) {

            shutdownthread.setup();
        }
    }

    static Logger getLogger() {

        return LOG;
    }

    static Hashtable getThreads() {

        return threads;
    }
}
