package com.lornelor.counter;

/**<p>Description:接口：CounterWriter</p>
 * <p>Title:counter</p>
 */
public interface CounterWriter
{
    //时间类型
    public static final int TIME_TYPE_YEAR = 0;
    /**
     * Codes go from coarse (0, year) to fine (4, minute) and are passed to saveCounter as
     * timeType.
     */
    public static final int TIME_TYPE_MONTH = 1;
    public static final int TIME_TYPE_DAY = 2;
    public static final int TIME_TYPE_HOUR = 3;
    public static final int TIME_TYPE_MINUTE = 4;

    /**
     * 计数器写入
     *
     * @param counterName 计数器名称
     * @param value 计数器值
     * @param timeType 时间类型
     */
    public boolean saveCounter(String counterName, long value,int timeType);

    /**
     * 设置计数器值
     *
     * @param counterName 计数器名称
     * @param value 计数器值
     */
    public boolean setCounter(String counterName, long value);

    /**
     * 计数器读取
     *
     * @param counterName 计数器名称
     * @param begin       开始时间
     * @param end         结束时间
     */
    public long getCounter(String counterName, long begin, long end);

}
