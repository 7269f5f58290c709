/*
 * Fixed-capacity circular store of value and time pairs: every ValueTime is created up front and
 * add overwrites them in place, wrapping the write index. A separate read index moves only through
 * syncReadToWrite and advanceRead, so reading steps through entries independently of writing. The
 * size must be positive for add, advanceRead and valueAt, which take indices modulo it.
 */
package renvaza.chart;

import java.util.Vector;

class RingBuffer {
	protected int m_iWrite;
	protected int m_iRead;
	protected int m_iSize;
	protected Vector m_bufferentry=new Vector(); 
	
	public RingBuffer(int size) {
		ValueTime valueTime;
		for (int i=0;i<size;++i) {
			valueTime=new ValueTime(0,0);
			m_bufferentry.addElement(valueTime);
		}
		m_iWrite=0;
		m_iRead=0;
		m_iSize=size;
	}
	
	public ValueTime getEntry(int index) {
		return ((ValueTime)(m_bufferentry.elementAt(index)));
	}

	public void clear() {
		// Replaces every entry with a new zero pair, so ValueTime objects obtained from getEntry
		// before the clear are no longer in the buffer.
		m_bufferentry=new Vector();
		ValueTime valueTime;
		for (int i=0;i<m_iSize;i++) {
			valueTime=new ValueTime(0,0);
			m_bufferentry.addElement(valueTime);
		}
		m_iWrite=0;
		m_iRead=0;
	}
	
	public int getSize() { 
		return m_iSize;
	}
	
	public int getWriteIndex() { 
		return m_iWrite;
	}

	public void setWriteIndex(int newindex) {
		m_iWrite=newindex;
	}

	/**
	 * Only the entry order is reversed; the read and write indices keep their values.
	 */
	public void reverse() {
		Vector copy=new Vector();
		for (int i=0;i<m_bufferentry.size();i++) {
			copy.add(m_bufferentry.elementAt(m_bufferentry.size()-1-i));
		}
		m_bufferentry=copy;
	}

	public void add(double value,long timestamp) {
		getEntry(m_iWrite).setValue(value);
		// a timestamp of 0 means "now"
		if (timestamp==0)
			getEntry(m_iWrite).setTime(java.lang.System.currentTimeMillis());
		else
			getEntry(m_iWrite).setTime(timestamp);
		m_iWrite=(m_iWrite+1)%m_iSize;
	} 

	public int getCapacity() { 
		return m_iSize;
	}
	
	public double getReadValue() { 
		return getEntry(m_iRead).getValue();
	}

	public double getReadTime() { 
		return getEntry(m_iRead).getTime();
	}
	
	public double valueAt(int iIndex) {
		double value=0;
		// The index counts from the write position, which is the oldest entry once the buffer has
		// wrapped: with size 10 and write index 7, index 5 reads entry 2. Negative indices return
		// 0.
		if (iIndex>=0) {
			int pos=m_iWrite+iIndex;
			if (pos<0) { 
				pos=m_iSize+pos;
			}
			pos=pos % m_iSize;	
			value=getEntry(pos).getValue();
		}
		return value;
	}
	
	public long getReadStamp() { 
		return getEntry(m_iRead).getTime();
	}

	public void syncReadToWrite() {
		m_iRead=m_iWrite;
	}
	
	public void advanceRead() {
		m_iRead=(m_iRead+1)%m_iSize;
	}

	@Override
	public String toString() {
		StringBuffer buf=new StringBuffer();
		buf.append("m_iWrite : "+m_iWrite+"\n");
		buf.append("m_iRead : "+m_iRead+"\n");
		buf.append("m_iSize : "+m_iSize+"\n");
		for (int i=0;i<m_iSize;i++) {
			buf.append("bufferentry : "+getEntry(i).toString());
		}
		return buf.toString();
	}
}
