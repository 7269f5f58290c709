/*
 * Draws a trend chart with two axes, grids, one curve per configured variable and an optional
 * slider thumb, and fills the variables' sample buffers from a history log store on background
 * LoaderThread instances. Configuration arrives as flat name/value properties: a section name
 * toggles an editing flag, and while a flag is set the following properties are routed to that
 * section's object. The first draw that finds a database and variables starts one load into the
 * live buffers, and finishLoad then reverses those buffers and clears the loading flag.
 * updateTimer starts further loads into the replay buffers and sets updating, which hides the
 * curves until clearUpdating is called. loadData parses semicolon-separated log lines and writes
 * them at the loader's position.
 */
package renvaza.chart;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

import renvaza.DrawContext;
import renvaza.RenvaZa;
import renvaza.history.AbstractLogStore;
import renvaza.history.HistoryLoader;
import renvaza.loader.VisuLoader;
import renvaza.util.IntBox;
import renvaza.util.LoaderThread;

/**
 * Trend graph element. Horizontal axis, vertical axis, curve, variable list
 * and database are configured through nested property sections.
 * History data is loaded by a background loader thread.
 */
public class GraphPanel extends BoundedWidget
{
	public static final int MARGIN_TOP=5;
	/**
	 * Base gap for both topMargin and leftMargin in drawElement, to which the axis label sizes are
	 * added.
	 */
	public static final int MARGIN_BOTTOM=10;

	public static final boolean
		DEFAULT_SHOW_GRID=false,
		DEFAULT_SHOW_LEGEND=true,
		DEFAULT_SHOW_AXES=false,
		DEFAULT_ENABLED=true;
	
	/**
	 * Set from attributes of the same names and true only for the exact value "1", so "true" or
	 * "01" gives false; all three default to true.
	 */
	protected boolean curveType,adjustmentType,recordType;
	protected ZoomState horizontalAxis;
	protected ScaleAxis verticalAxis;
	protected SeriesStyle curve;	
	protected TrendPanel variableInfoList;
	private AbstractLogStore database=null;
	protected LinearScale scale;
	protected StepController stepController;
	protected SliderThumb selection=null;
	private int cursorMode=2;
	/**
	 * Set when updateTimer starts a replay load; cleared when the update time is rejected or a
	 * reload query returns fewer than two lines.
	 */
	private boolean hasData=false;
	
	/* for property editor */
	private boolean editingHorizontalAxis=false;
	private boolean editingVerticalAxis=false;
	private boolean editingCurve=false;
	private boolean editingVariableInfoList=false;
	private boolean editingDatabase=false;
	
	/**
	 * Recomputed on every visible draw from the current axis label sizes; zero until the first
	 * such draw.
	 */
	private int topMargin=0;
	private int leftMargin=0;
	
	/**
	 * Cleared once the initial live-buffer load starts; the constructor is the only place here
	 * that sets it.
	 */
	private boolean needsLoad=true;
	
	/* time limit to start next update */
	private long lastUpdateTime;
	
	/**
	 * updating is set by updateTimer and cleared only through clearUpdating; loading is set when
	 * drawElement starts the initial load and cleared by finishLoad.
	 */
	private boolean updating;
	private boolean loading;
	
	/**
	 * The most recently started loader; updateTimer stops it before starting another.
	 */
	private LoaderThread loader=null;

	/**
	 * The axis, curve, variable list, step controller and scale objects are created here, while
	 * database and selection stay null until initParameter and onInit; clone passes a null
	 * context.
	 */
	public GraphPanel(DrawContext p1)
	{
		super(p1);

		adjustmentType=true;
		curveType=true;
		recordType=true;
		horizontalAxis=new ZoomState();
		verticalAxis=new ScaleAxis();
		curve=new SeriesStyle();
		variableInfoList=new TrendPanel(this);
		stepController=new StepController();
		scale=new LinearScale();
		lastUpdateTime=0;
		needsLoad=true;		
	}
	
	/**
	 * A new formatter is built on each call, using the default locale and time zone.
	 */
	private String formatTime(long time)
	{
		SimpleDateFormat dateFormat = new SimpleDateFormat("EE MMM d yyyy HH:mm:ss");
		return dateFormat.format(new Date(time));
	}
	public AbstractLogStore getDatabase()
	{
		return database;
	}
	
	public boolean hasData()
	{
		return hasData;
	}
	public int getTopMargin()
	{
		return topMargin;
	}
	
	public int getLeftMargin()
	{
		return leftMargin;
	}
	
	public long getLastUpdateTime()
	{
		return lastUpdateTime;
	}

	public boolean isUpdating()
	{
		return updating;
	}
	
	public boolean isLoading()
	{
		return loading;
	}
	
	public void clearUpdating()
	{
		updating=false;
	}
	
	/**
	 * Ends the initial load started in drawElement; every live buffer is prepared before loading
	 * is cleared.
	 */
	public void finishLoad()
	{
		int count=variableInfoList.getCount();
		for(int i=0;i<count;i++)
		{
			TrendVariable var=variableInfoList.getVariableInfo(i);
			// Each live buffer is reversed and its write position rewound to the start.
			var.getLiveBuffer().reverse();
			var.getLiveBuffer().setWriteIndex(0);
		}
		loading=false;
	}
	
	public boolean isAdjustmentType()
	{
		return adjustmentType;
	}

	public boolean isRecordType()
	{
		return recordType;
	}

	public ScaleAxis getVerticalAxis()
	{
		return verticalAxis;
	}
	public ZoomState getHorizontalAxis()
	{
		return horizontalAxis;
	}
	public LinearScale getScale()
	{
		return scale;
	}
	public StepController getStepController()
	{
		return stepController;
	}
	public SliderThumb getSelection()
	{
		return selection;
	}
	public SeriesStyle getCurve()
	{
		return curve;
	}

	/**
	 * Starts the variable list's refresh before registering each variable with the core, and
	 * creates the slider thumb only when some variable is a slider variable; reset undoes both.
	 */
	@Override
	public void onInit()
	{
    	variableInfoList.startRefresh();
		for(int i=0; i< variableInfoList.getCount(); i++)
		{
    		variableInfoList.getVariableInfo(i).register(RenvaZa.getInstance().getCore());
		}		
		if(variableInfoList.hasSliderVariables()) selection=new SliderThumb(this);
	}
	
	@Override
	public void reset()
	{
		super.reset();
		variableInfoList.stopRefresh();
		if(selection!=null)
		{
			selection=null;
		}
	}

	/**
	 * The section name itself is forwarded too: the "horizontal-axis" property that opens the
	 * section is then passed to horizontalAxis.toggleLine, while the one that closes it is not
	 * forwarded unless another section is still open. The database section has no forwarding here.
	 */
	@Override
	public void initParameter(String propertyName, String propertyValue)
	{
		// invoke property editor
		if(propertyName.equalsIgnoreCase("horizontal-axis"))
		{
			editingHorizontalAxis=!editingHorizontalAxis;
		}
		else
		if(propertyName.equalsIgnoreCase("vertical-axis"))
		{
			editingVerticalAxis=!editingVerticalAxis;
		}
		else
		if(propertyName.equalsIgnoreCase("curve"))
		{
			editingCurve=!editingCurve;
		}
		else
		if(propertyName.equalsIgnoreCase("variable-info-list"))
		{
			editingVariableInfoList=!editingVariableInfoList;
		}
		else
		if(propertyName.equalsIgnoreCase("database"))
		{
			// Created only on first mention, so reopening the section keeps the same store that
			// applyAttribute and setVectorProperty use.
			if(database==null)
			{
				database=new HistoryLoader(1);
			}
			editingDatabase=!editingDatabase;
		}

		if(editingHorizontalAxis)
		{
			horizontalAxis.toggleLine(propertyName);	
		}
		else
		if(editingVerticalAxis)
		{
			verticalAxis.toggleLine(propertyName);
		}
		else
		if(editingCurve)
		{
			curve.toggleTolerance(propertyName);
		}
		else
		if(editingVariableInfoList)
		{
			variableInfoList.handleCommand(propertyName);
		}
	}

	/**
	 * Unlike initParameter, a section name here only toggles its flag and is not forwarded. Other
	 * attributes go to the first open section; only when none is open are curve-type,
	 * adjustment-type and record-type read, and anything else goes to the superclass.
	 */
	@Override
	public void applyAttribute(String name,String value)
	{
		if(name.equalsIgnoreCase("horizontal-axis"))
		{
			editingHorizontalAxis=!editingHorizontalAxis;
		}
		else
		if(name.equalsIgnoreCase("vertical-axis"))
		{
			editingVerticalAxis=!editingVerticalAxis;
		}
		else
		if(name.equalsIgnoreCase("curve"))
		{
			editingCurve=!editingCurve;
		}
		else
		if(name.equalsIgnoreCase("variable-info-list"))
		{
			editingVariableInfoList=!editingVariableInfoList;
		}
		else
		if(name.equalsIgnoreCase("database"))
		{
			editingDatabase=!editingDatabase;
		}
		else
		if(editingHorizontalAxis)
		{
			horizontalAxis.setProperty(name,value);
		}
		else
		if(editingVerticalAxis)
		{
			verticalAxis.setProperty(name,value);
		}
		else
		if(editingCurve)
		{
			curve.parseProperty(name,value);
		}
		else
		if(editingVariableInfoList)
		{
			variableInfoList.handleAttribute(name,value);
		}
		else
		if(editingDatabase)
		{
			// Reaching this needs database to exist, and only initParameter creates it.
			database.setParameter(name,value);
		}
		else
		if(name.equalsIgnoreCase("curve-type"))
		{
			curveType=value.equals("1");
		}
		else
		if(name.equalsIgnoreCase("adjustment-type"))
		{
			adjustmentType=value.equals("1");
		}
		else
		if(name.equalsIgnoreCase("record-type"))
		{
			recordType=value.equals("1");
		}
		else super.applyAttribute(name,value);
	}

	/**
	 * Uses the same priority as applyAttribute, but the curve section has no vector path, and with
	 * no section open the value is dropped.
	 */
	public void setVectorProperty(String name, Vector value)
	{
		if(editingHorizontalAxis)
		{
			horizontalAxis.setExpression(name,value);
		}
		else
		if(editingVerticalAxis)
		{
			verticalAxis.setExpression(name,value);
		}
		else
		if(editingVariableInfoList)
		{
			variableInfoList.forwardValues(name,value);
		}
		else
		if(editingDatabase)
		{
			database.setVectorParameter(name,value);
		}
	}

	/**
	 * Works in a fixed order: appearance and bounds, the optional selection rectangle, label fonts
	 * and margins, the axes' drawSelf and paintCustom, then under a clip the plot layout, axes,
	 * grids, curves and slider handle. The initial history load is checked after drawing, even
	 * when the panel is invisible.
	 */
	@Override
	public void drawElement(
		Graphics g,
		VisuLoader dm,
		GroupElement trans,
		Rectangle[] drawBounds)
	{
		// With no group transform the panel lays itself out; inside a group it only applies the
		// group offset.
		if(trans==null) updateAppearance(dm);

		if(visible)
		{
			if(trans==null)
			{
				computeBounds();
			}
			else
			{
				applyOffset(trans);
			}

			Rectangle r=getClipBounds().getBounds();

			/* draw rubber band */

			if(selected)
			{
				g.setColor(RenvaZa.getInstance().getSelectionColor());
				drawScaledRect(g,r.x,r.y,r.width-1,r.height-1);
			}

			g.setColor(new Color(0,0,0));

			/* make room for margins */
			verticalAxis.updateFont(g,stepController,this);
			horizontalAxis.updateFont(g,stepController,this);

			Dimension hDim=horizontalAxis.getDimension();
			Dimension vDim=verticalAxis.getDimension();

			// Example: a label height of 12 gives 10+12+2=24, and with a symbol bar 24+14=38; a
			// label width of 30 gives leftMargin 10+30+5=45.
			topMargin=MARGIN_BOTTOM+hDim.height+2;
			if(horizontalAxis.hasSymbolBar())
			{
				topMargin+=hDim.height+2;
			}

			leftMargin=MARGIN_BOTTOM+vDim.width+5;

			verticalAxis.drawSelf(g,this);
			horizontalAxis.paintCustom(g,this);

			/* outline */

			Shape clip=g.getClip();
			// The logical rectangle is mapped to pixels edge by edge, and width and height are
			// differences of rounded edges; e.g. x=10, width=100, scaleX=1.5, offsetX=0 gives
			// x0=15 and width 165-15=150.
			int x0=roundHalfAway(r.x*scaleX+offsetX);
			int y0=roundHalfAway(r.y*scaleY+offsetY);
			g.setClip(x0,y0,
				roundHalfAway((r.x+r.width)*scaleX+offsetX)-x0,
				roundHalfAway((r.y+r.height)*scaleY+offsetY)-y0);

			Rectangle plotArea=new Rectangle();

			// Both axes fill the shared plotArea before either draws, vertical first.
			verticalAxis.layout(this,plotArea);
			horizontalAxis.layout(this,plotArea);

			horizontalAxis.draw(g,this,plotArea);
			verticalAxis.draw(g,this,plotArea);

			horizontalAxis.drawGrid(g,this);
			verticalAxis.drawGrid(g,this);

			horizontalAxis.paint(g,this);
			verticalAxis.paint(g,this);
			// Curves are not drawn while an update loader is refilling the replay buffer.
			if(!isUpdating()) variableInfoList.paint(g);
			if(selection!=null)
			{
				selection.setBounds(r);
				selection.paintHandle(g);
			}
			// Restores the clip saved before the plot area was clipped, so the caller's clip is
			// unchanged after this draw.
			g.setClip(clip);
		}
		
		// Called on every draw, visible or not.
		onReset();

		// start the initial history load once

		if(needsLoad
			&& database!=null
			&& variableInfoList.getCount()>0
			&& !loading)
		{
			// Runs at most once per panel because needsLoad is cleared below; every live buffer is
			// emptied before the loader starts.
			int n=variableInfoList.getCount();
	
			for(int i=0;i<n;i++)
			{
				TrendVariable info=variableInfoList.getVariableInfo(i);
				info.getLiveBuffer().clear();
			}
		
			// One point per accuracy step plus the end point: a scale length of 600 with accuracy
			// 10 gives 61, and an accuracy of 0 throws ArithmeticException.
			int size=horizontalAxis.getScaleLength()/horizontalAxis.getAccuracy()+1;

			// loader.position will be written at end of load

			loader=new LoaderThread(this,size,false,System.currentTimeMillis());
			loader.start();

			// Set right after start, so later draws do not start a second load while this one
			// runs.
			loading=true;
			needsLoad=false;
		}
	}

	public double getPixelWidth(){ return pixelWidth; }
	public double getLogicalWidth(){ return logicalWidth; }
	public double getPixelHeight(){ return pixelHeight; }
	public double getLogicalHeight(){ return logicalHeight; }
	public int getOffsetX(){ return offsetX; }
	public int getOffsetY(){ return offsetY; }

	/**
	 * Always true, regardless of visibility.
	 */
	@Override
	public boolean isVisibleAndActive()
	{
		return true;
	}

	@Override
	public boolean hitTest(int x, int y)
	{
		return getBaseBounds().contains(x,y);
	}

	/**
	 * Both branches return false; the slider drag only decides whether a redraw is requested.
	 */
	public boolean handleMouseReleased(
		int x,
		int y,
		RenvaZa vm)
	{
		if(selection!=null && selection.dragTo(x,y))
		{
			requestRedraw();
			return false;
		}
		return false;
	}

	@Override
	public boolean handleClick(
		int x,
		int y,
		RenvaZa vm)
	{
		if(selection!=null && selection.dragTo(x,y))
		{
			requestRedraw();
			return false;
		}
		return false;
	} 

	/**
	 * Event type 0 hit-tests the slider thumb and 1 releases it, while other types go only to the
	 * axes. Both axes are always called, without short-circuiting, so each sees every event; the
	 * result is always true.
	 */
	@Override
	public boolean handleAction(
		RenvaZa vm,
		int eventType,
		int x,
		int y,
		String code)
	{
		boolean compute=true;
		boolean action=false;

		if(selection!=null)
		{
			switch(eventType)
			{
			case 0:
				selection.hitTest(x,y);
				break;
			case 1:
				if(selection.release(x,y)) action=true;
				break;
			}
		}

		if(horizontalAxis.handleClick(
				vm,eventType,x,y,this)) action=true;
		if(verticalAxis.handleClick(vm,eventType,x,y,this))
			action=true;

		if(action) requestRedraw();
		return true;
	}

	private double interpolate(
		long trig,
		long t1,
		long t2,
		double v1,
		double v2)
	{
		if(v1<v2)
			return v1 + (v2-v1)*(t2-trig)/(t1-trig);
		else return v2 + (v1-v2)*(t1-t2)/(t1-trig);
	}

	/**
	 * Fills value[0..terms-1] from two log lines, parsing each line's time and its first terms
	 * values; value must hold at least terms entries.
	 */
	private void interpolateCurve(
		long time,
		String s1,
		String s2,
		double value[],
		int terms)
	{
		double[] v1;
		double[] v2;

		/* interpolate between two adjacent data samples */
		long t1=parseTime(s1);
		long t2=parseTime(s2);

		v1=new double[terms];
		v2=new double[terms];
		parseValues(s1,v1,terms);
		parseValues(s2,v2,terms);

		for(int i=0;i<terms;i++)	
		{
			value[i] = interpolate(t1,t2,time,v1[i],v2[i]);
		}
	}

	/**
	 * Example: "1000;x;2.5" gives 1000. A line without ';' throws StringIndexOutOfBoundsException,
	 * and a non-numeric prefix throws NumberFormatException.
	 */
	private long parseTime(String s)
	{
		/* the field before the first ';' is the sample time */
		return new Long(s.substring(0,s.indexOf(';'))).longValue();
	}

	/**
	 * Values sit at every second field after a header whose width depends on field 2: with terms
	 * 2, "5;A;1.5;q;2.5" and "5;0;0;0;1.5;0;2.5" both give {1.5,2.5}. Under two fields, or under
	 * three when field 2 starts with a digit, throws NoSuchElementException before the loop.
	 * Inside it a missing value becomes 0.0, while a missing skipped field or a malformed number
	 * returns early, leaving the remaining entries of v unchanged.
	 */
	private void parseValues(String s,double[] v,int terms)
	{
		StringTokenizer t=new StringTokenizer(s,";");
		int skip=0;
		String skipToken=t.nextToken(); /* throw time away */

		skipToken = t.nextToken();
		/* a non-numeric second field shifts the layout by one: */
		/* signal this with skip=1 so the first value is read directly */
		if(skipToken.charAt(0)>='0' && skipToken.charAt(0)<='9')
			skipToken=t.nextToken();
		else skip=1;	/* signal to skip next field */
		
		for(int i=0;i<terms;i++)
		{
			try
			{
				if(skip==0)
				{
					/* throw away the field before the value */

					skipToken=t.nextToken();
				}
				else skip=0;	/* else don't skip twice in a row */

				if(t.hasMoreTokens()) v[i]=new Double(t.nextToken()).doubleValue();
				else v[i]=0.0;
			}
			catch(Exception e)
			{
				/* missing or malformed field */
				return;
			}
		}
	}
	
	/**
	 * Scans from i0's current value for the first adjacent pair whose times enclose time, both
	 * ends inclusive; with times 10,20,30 and time 20 it stops at 0 and 1. With no match, or fewer
	 * than two lines, i0 and i1 stay unchanged.
	 */
	private void findSegment(
		Vector log,
		long time,
		IntBox i0,
		IntBox i1)
	{
		long t0,t1;
		long threshold=time;

		for(int i = i0.getValue(); i < log.size() - 1; i++)
		{
			/*
			 * is time within this interval?
			 */
			t0=parseTime((String)log.elementAt(i));
			t1=parseTime((String)log.elementAt(i+1));

			if(t0<=threshold && t1>=threshold)
			{
				i0.setValue(i);
				i1.setValue(i+1);
				break;
			}
		}
	}

	/*
	 * Loads samples into the replay buffer when increment is set,
	 * else into the live buffer.
	 */
	public int loadData(
		LoaderThread loader,
		boolean increment,
		boolean reload,
		long startLimit,
		int size,
		long timeSpan)
	{
		formatTime(startLimit);
		/*
		 * Request raw sample log vector starting at startLimit.
		 */
		Vector log=database.query(startLimit,size,true);

		// Fewer than two lines ends the load early and returns that count; on a reload it also
		// zeroes lastUpdateTime and hasData, so the next updateTimer starts from the current time.
		if(log.size()<2)
		{
			if(reload)
			{
				lastUpdateTime=0;

				hasData=false;
			}

			return log.size();
			
		}

		/*
		 * drop leading samples later than startLimit
		 */
			 
		while(log.size()>0 && parseTime((String)log.elementAt(0))>startLimit)
		{
			// Only leading lines are removed, so trimming stops at the first line not later than
			// startLimit.
			log.remove(0);
		}
			 
		/*
		 * exception for no data
		 */

		if(log.size()==0) return 0;

		/*
		 * record time of the last sample
		 */
		loader.setEndTime(parseTime((String)log.elementAt(log.size()-1)));

		int n=variableInfoList.getCount();
		double[] values=new double[n];
		long prevTime=0;
		int loadLimit;

		loadLimit=size;
	 			
		int filledTerms=0;
		// Writing resumes at the loader's position in whichever buffer increment selects, so
		// consecutive calls append.
		int startPosition=loader.getPosition();

		for(int i=0;i<n;i++)
		{
			if(increment)
			{
				variableInfoList.getVariableInfo(i).getReplayBuffer().setWriteIndex(
					startPosition);
			}
			else
			{
				variableInfoList.getVariableInfo(i).getLiveBuffer().setWriteIndex(
					startPosition);
			}
		}
		
		int p=loader.getPosition();
		for(int i=0;i<log.size();i++)
		{
			long latestTime=parseTime((String)log.elementAt(i));

			prevTime=latestTime;
			// values is reused for every line, so a line that parseValues abandons early keeps the
			// previous line's numbers in its unfilled entries.
			parseValues((String)log.elementAt(i),values,n);

			// Each line is parsed before this check, so prevTime holds the time of the line that
			// stopped the loop; at most size minus the start position lines are stored, and a
			// break leaves p at loadLimit+1, which skips the zero fill.
			if(p++>=loadLimit) break;

			for(int j=0;j<n;j++)
			{
				if(increment)
				{
					variableInfoList.getVariableInfo(j).getReplayBuffer().add(values[j],latestTime);
				}
				else
				{
					variableInfoList.getVariableInfo(j).getLiveBuffer().add(values[j],latestTime);
				}
			}
		}

		/*
		 * position loader at next empty time slot
		 */

		loader.setPosition(startPosition + log.size());

		// The position above advances by every trimmed line, including any not stored after a
		// break. stepLength uses integer division: a 60000 ms span over 61 points gives 983, and a
		// size of 0 throws ArithmeticException.
		long stepLength=timeSpan/loadLimit;

		// fill missing points with zeros
		if(p<loadLimit)
		{
			// Pads with zero values whose times step backward from the last sample: 50 lines
			// stored from position 0 with size 61 add 11 points, at prevTime, prevTime-983, down
			// to prevTime-9830.
			for(int i=p;i<loadLimit;i++)
			{
				for(int j=0;j<n;j++)
				{
					if(increment)
					{
						variableInfoList.getVariableInfo(j).getReplayBuffer().add(0,prevTime-(i-p)*stepLength);
					}
					else
					{
						variableInfoList.getVariableInfo(j).getLiveBuffer().add(0,prevTime-(i-p)*stepLength);
					}
				}
			}
		}
		// Returns the number of lines after trimming, not the number stored.
		return log.size();
	}
			
	/**
	 * Stops a running loader and, unless an update is already in progress,
	 * advances the update time by the given interval and starts a new
	 * loader for the replay buffer.
	 * Returns false if there is no database, no variables, or the update
	 * time is not yet reached.
	 */
	
	public boolean updateTimer(long time,boolean first)
	{
		/*
		 * No database connection, no cursors.
		 */

		if(database==null)
		{
			return false;
		}

		if(variableInfoList.getCount()<=0)
		{
			return false;
		}

		/*
		 * Calculate number of points needed to load from horizontal axis.
		 */
		 
		int size=
			horizontalAxis.getScaleLength()/horizontalAxis.getAccuracy()+1;

		// The running loader is stopped before the updating check, so a call during an update
		// stops it yet returns true without starting another.
		if(loader!=null)
		{
			loader.stopThread();
		}

		if(updating) return true;

		/*
		 * divide axis measured in time into a size of samples
		 */
		
		int stepLength=horizontalAxis.getScaleLength()/Math.max(size-1,1);
		 
		/*
		 * Time limit to start database query
		 */
		long startTime=System.currentTimeMillis();

		// Advances by the caller's interval from the previous update time, or starts at the
		// current time: 1000000 plus 5000 gives 1005000, kept only if it is not later than now.
		if(lastUpdateTime!=0)
		{
			lastUpdateTime+=time;
		}
		else
		{
			lastUpdateTime=startTime;
		}

		/*
		 * first call resets the update time
		 */

		if(first)
		{
			// A first call therefore always ends in the reset branch below and returns false,
			// leaving the next call to start from the current time.
			lastUpdateTime=0;
		}

		// A zero time or one ahead of the clock resets the schedule and clears hasData instead of
		// loading.
		if(lastUpdateTime<=0 || lastUpdateTime>startTime)
		{
			lastUpdateTime=0;
			hasData=false;
			return false;
		}

		/*
		 * Clear replay buffer for update
		 */

		int n=variableInfoList.getCount();
		for(int i=0;i<n;i++)
		{
			TrendVariable info=variableInfoList.getVariableInfo(i);

			info.getReplayBuffer().clear();
		}		

		// The replay load starts from lastUpdateTime with the same point count as the initial
		// load; updating then hides the curves in drawElement until clearUpdating.
		loader=new LoaderThread(this,size,true,lastUpdateTime);

		loader.start();

		updating=true;
		hasData=true;

		return true;
	}

	@Override
	public Object clone()
	{
		// The clone is assigned the same axis, curve and database objects, but gets the variable
		// list from variableInfoList.copy(gc); its loader, loading and editing flags come from the
		// constructor, and needsLoad is true.
		GraphPanel gc=new GraphPanel(null);

		if(horizontalAxis!=null) gc.horizontalAxis=horizontalAxis;
		if(verticalAxis!=null) gc.verticalAxis=verticalAxis;
		if(curve!=null) gc.curve=curve;
		if(variableInfoList!=null)
			gc.variableInfoList=(TrendPanel)variableInfoList.copy(gc);
		if(database!=null) gc.database=database;
		gc.curveType=curveType; gc.adjustmentType=adjustmentType; gc.recordType=recordType;

		copyTo(gc);
		// The cast selects the ColumnSpec overload of copyTo, so both overloads run on the clone.
		copyTo((ColumnSpec)gc);

		return gc;
	}
}
