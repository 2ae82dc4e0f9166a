/*
 * Implements CounterWriter by keeping one running total per counter name in the relation model of
 * the defaultProvider: saveCounter adds an amount to the @extlong1 property of the record whose
 * CounterName matches, creating the record on first use, and getCounter sums that property over
 * all matching records. The first instance constructed is remembered statically for getInstance,
 * and today's bounds are cached in static fields shared by all instances.
 */
package com.lornelor.counter;

import com.lornelor.model.FindProperty;
import com.lornelor.model.ModelFactory;
import com.lornelor.model.relation.Relation;
import com.lornelor.model.relation.RelationMgr;
import com.lornelor.model.util.Globals;
import com.lornelor.util.XMLProperties;

import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**<p>Description:CounterWriter接口实现类</p>
 * <p>Title:counter</p>
 */
public class Counterstat implements CounterWriter {

	/**
	 * Logger
	 */
	private static final Logger LOG = LoggerFactory.getLogger("com.lornelor.counter.Counterstat");
	private static final String PROP_EXT_LONG="@extlong1";//扩展属性
	/**计数器的配置信息*/
	private static XMLProperties properties = new XMLProperties(true,"yyyy-MM-dd");

	private static Hashtable hashtable1 = new Hashtable();
	private static Hashtable hashtable2 = new Hashtable();

	/**当前时间每天的开始时间*/
	private static long dayStart = 0;
	/**当前时间每天的结束时间*/
	private static long dayEnd = 0;
	
	/**
	 * Set by the first constructor call; getInstance builds one when none exists yet.
	 */
	private static Counterstat instance = null;

	public Counterstat(){
		
		if (instance == null) instance = this;
	}
	
	public static Counterstat getInstance() {
		if (instance == null)
			return new Counterstat();
		else
			return instance;
	}

	/**
	 * 计数器写入
	 * @param counterName 计数器名称
	 * @param value 计数器值
	 * @param timeType 时间类型
	 */
	public boolean saveCounter(String counterName, long value,int timeType) {

		long nowTime=System.currentTimeMillis();
		Hashtable hashtable;
		Calendar calendar;
		LinkedList cs=new LinkedList();
		// A null or empty name is rejected before any lookup.
		if(null==counterName||counterName.length()==0)
			return false;
		// Both branches compute the same window: when now lies outside the cached
		// dayStart..dayEnd, both are rebuilt in the Globals locale, e.g. a call at 14:30 gives
		// today 00:00:00.000 to 23:59:59.000.
		switch(timeType){
			case TIME_TYPE_DAY:
				//不是当天
				if(nowTime<dayStart||nowTime>dayEnd){
					
					calendar=Calendar.getInstance(Globals.getLocale());
					calendar.setTime(new Date(nowTime));
					
					calendar.set(Calendar.HOUR_OF_DAY,0);
					calendar.set(Calendar.MINUTE,0);
					calendar.set(Calendar.SECOND,0);
					calendar.set(Calendar.MILLISECOND,0);
					dayStart=calendar.getTime().getTime();
					
					calendar.set(Calendar.HOUR_OF_DAY,23);
					calendar.set(Calendar.MINUTE,59);
					calendar.set(Calendar.SECOND,59);
					
					dayEnd=calendar.getTime().getTime();
				}
				nowTime=dayStart;
				
				break;
			default:
				LOG.debug("采用默认的时间模式。");
				if(nowTime<dayStart||nowTime>dayEnd){
					
					calendar=Calendar.getInstance(Globals.getLocale());
					calendar.setTime(new Date(nowTime));
					
					calendar.set(Calendar.HOUR_OF_DAY,0);
					calendar.set(Calendar.MINUTE,0);
					calendar.set(Calendar.SECOND,0);
					calendar.set(Calendar.MILLISECOND,0);
					dayStart=calendar.getTime().getTime();
					
					calendar.set(Calendar.HOUR_OF_DAY,23);
					calendar.set(Calendar.MINUTE,59);
					calendar.set(Calendar.SECOND,59);
					
					dayEnd=calendar.getTime().getTime();
				}
				nowTime=dayStart;
				break;
		}
			
		//查找，看是否已经存在
		cs.add(new FindProperty("CounterName",counterName,null,FindProperty.CompareType.COMPARE_EQU));
		RelationMgr mgr=ModelFactory.getRelationMgr("defaultProvider");
		// Only an exact CounterName match is found; when several records match, only the first is
		// updated.
		Object rels[]=mgr.findRelations(cs);

		if(rels==null||rels.length<=0){//不存在

			// The new record gets its CounterName as a one-element String array and the amount as
			// its starting total; the result is whatever save returns.
			hashtable=new Hashtable();
			hashtable.put("CounterName",new String[]{counterName});
			Relation rel=mgr.createRelation(hashtable);
			if(rel!=null&&rel.setPropLong(PROP_EXT_LONG,value))
				return rel.save();
			LOG.error("create Order Fail:"+mgr.getErrorMessage());
		}
		else{

			// Adds to the stored total, a missing property counting as 0, e.g. stored 10 plus
			// value 5 saves 15.
			if(((Relation)rels[0]).setPropLong(PROP_EXT_LONG,((Relation)rels[0]).getPropLong(PROP_EXT_LONG,0)+value)){
				return ((Relation)rels[0]).save();
			}
			else{

				LOG.error("set Order sum Fail:"+((Relation)rels[0]).getErrorMessage());
			}
		}
		// Reached when creating or updating the record fails, after logging the manager's or the
		// record's error message.
		return false;
	}
	
	/**
	 * 设置计数器值
	 * @param counterName 计数器名称
	 * @param value 计数器值
	 */
	public boolean setCounter(String counterName, long value){

		return false;
	}

	/**
	 * 计数器读取
	 * @param counterName 计数器名称
	 * @param begin       开始时间
	 * @param end         结束时间
	 */
	public long getCounter(String counterName, long begin, long end) {

		// Totals across all records with the name, each missing property counting as 0; returns 0
		// when none match.
		int sum=0;
		LinkedList cs=new LinkedList();
		cs.add(new FindProperty("CounterName",counterName,null,FindProperty.CompareType.COMPARE_EQU));
		Object rels[]=ModelFactory.getRelationMgr("defaultProvider").findRelations(cs);

		if(rels!=null&&rels.length>0){

			for(int i=0;i<rels.length;i++){
	
				sum+=((Relation)rels[i]).getPropLong(PROP_EXT_LONG,0);
			}
		}
		return sum;
	}
}
