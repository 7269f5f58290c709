/*
 * Fills a rectangle with stripes along one axis whose colours run from the ColorPalette's shades
 * to the base colour and back again. paintBands works out the stripe count from the span and
 * builds the colour table. It then paints each stripe from getBandRect through fillArea, and
 * restores the caller's Graphics colour at the end.
 */
package renvaza.util;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

import renvaza.chart.ColumnSpec;

public class ColorBandPainter
{
	private boolean horizontal;
	// true when the area is already in screen pixels (a button's pattern area)
	private boolean absolute = false;
	private final int maxSteps = 63;
	private final int bandFactor = 2;
	//--------------------------------------------------------------------------------------------
	public ColorBandPainter( boolean horizontal )
	{
		this.horizontal = horizontal;
	}
	public ColorBandPainter( boolean horizontal, boolean absolute )
	{
		this( horizontal );
		this.absolute = absolute;
	}
	//--------------------------------------------------------------------------------------------
	public void paintBands( Graphics g, Color col, Rectangle r )
	{
		paintBands( g, col, r, false, 0 );
	}
	//--------------------------------------------------------------------------------------------
	public void paintBands( Graphics g, Color col, Rectangle r, boolean darkToLight, int lightState )
	{
		int span = getSpan( r ); // width or height of the area
		int steps, step;
		// A span of 100 gives 50/63 = 0, so 25 steps, made 26. A span of 1000 gives 63, made 64.
		// Under 4 pixels gives one band of the base colour.
		if( ( span / 2 ) / maxSteps < bandFactor )
			steps  = ( span / 2 ) / bandFactor;
		else
			steps = maxSteps;

		if( ( steps & 1 ) != 0 )
			steps++; // keep the step count even

		double bandSize = span;
		// There are 2*steps+1 bands, for example 53 bands of about 1.887 pixels for a span of 100.
		bandSize /= ( 2 * steps + 1 );

		ColorPalette palette = new ColorPalette( steps, col, darkToLight );
		Color[] colors = new Color[ steps + 1 ];

		int i;
		for( i=0; i<steps; i++ )
		{
			if( darkToLight ) colors[ i ] = palette.getDarkColor( i );
			else colors[ i ] = palette.getLightColor( i );
		}

		colors[ i ] = col;

		int band, colorNr = 0;
		step = 1;
		Color backup = g.getColor();

		int iterations = 2*steps+1;

		// A positive lightState paints only the first half, from palette to base colour, with
		// doubled bands so that half fills the whole area.
		if( lightState > 0 )
		{
			bandSize *= 2;
			iterations = steps+1;
			darkToLight = false;
		}

		for( i=0; i<iterations; i++ )
		{
			band = i;
			Rectangle bandRect = getBandRect( r, bandSize, band );

			// darkToLight reads the table backwards, so the base colour sits at both ends and
			// palette entry 0 in the middle.
			if( darkToLight )
				g.setColor( colors[ steps - colorNr ] );
			else
				g.setColor( colors[ colorNr ] );

			fillArea( g, bandRect );

			colorNr += step;

			// Once past the base colour the walk reverses, for example indexes 0..26 and then
			// 25..0.
			if( colorNr == steps+1 )
			{
				step = -1;
				colorNr -= 2;
			}
		}

		g.setColor( backup );
	}
	//--------------------------------------------------------------------------------------------
	private void fillArea( Graphics g, Rectangle r )
	{
		// Absolute areas are drawn as given. Otherwise both corners are mapped by
		// ColumnSpec.toScreen and the size is their difference.
		if( absolute )
		{
			g.fillRect( r.x, r.y, r.width, r.height );
			return;
		}
		Point p1 = ColumnSpec.toScreen( r.getLocation(), false );
		Point p2 = ColumnSpec.toScreen( new Point( r.x + r.width, r.y + r.height ), false );
		int w = p2.x - p1.x;
			int h = p2.y - p1.y;
			g.fillRect( p1.x, p1.y, w, h );
	}
	//--------------------------------------------------------------------------------------------
	private int getSpan( Rectangle r )
	{
		return horizontal ? r.width : r.height;
	}
	//--------------------------------------------------------------------------------------------
	private Rectangle getBandRect( Rectangle r, double bandSize, int band )
	{
		// Starting at the floor and taking the ceiling as length, plus one pixel, stops rounding
		// gaps: band 3 of 1.887 starts at 5 and is 3 pixels long.
		Rectangle res = new Rectangle( r );
		if( horizontal )
		{
			res.x += (int) Math.floor( band * bandSize );
			res.width = (int) Math.ceil( bandSize );
		}
		else
		{
			res.y += (int) Math.floor( band * bandSize );
			res.height = (int) Math.ceil( bandSize );
		}

		// let neighbouring bands overlap by one pixel

		res.width++;
		res.height++;

		return res;
	}
	//--------------------------------------------------------------------------------------------
}
