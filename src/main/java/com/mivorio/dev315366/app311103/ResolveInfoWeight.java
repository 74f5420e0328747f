package com.mivorio.dev315366.app311103;

import android.content.pm.ResolveInfo;

import java.math.BigDecimal;

/**
 * Pairs a ResolveInfo with a mutable weight used for ranking.
 */
public final class ResolveInfoWeight implements Comparable
{
	public final ResolveInfo resolveInfo;
	public float weight;
	final RankingHost owner;

	public ResolveInfoWeight( final RankingHost rankingHost, final ResolveInfo resolveInfoVal )
	{
		super();

		owner = rankingHost;
		resolveInfo = resolveInfoVal;
	}

	/**
	 * Sorts heavier first: for non-negative floats the raw bits grow with the value, so another
	 * minus this orders 2.0 before 1.0.
	 */
	public int compareTo( final Object another )
	{
		return Float.floatToIntBits( ((ResolveInfoWeight)another).weight ) - Float.floatToIntBits(weight);
	}

	/**
	 * Equality and hash use only weight, so two entries with different ResolveInfo but the same
	 * weight are equal.
	 */
	public boolean equals( final Object object )
	{
		boolean result = true;
		
		if( this == object )
			result = true;
		else if( object == null )
			result = false;
		else if( getClass() != object.getClass() )
			result = false;
		else
		{
			final ResolveInfoWeight other = (ResolveInfoWeight)object;

			if( Float.floatToIntBits( weight ) != Float.floatToIntBits( other.weight ) )
				result = false;
		}
		
		return result;
	}

	public int hashCode()
	{
		return 31 + Float.floatToIntBits( weight );
	}

	public String toString()
	{
		final StringBuilder builder = new StringBuilder();

		builder.append( "[" );
		builder.append( "resolveInfo:" ).append( resolveInfo.toString() );
		// BigDecimal prints the float's exact binary value, e.g. 0.1f shows as
		// 0.100000001490116119384765625.
		builder.append( "; weight:" ).append( new BigDecimal(weight) );
		builder.append( "]" );

		return builder.toString();
	}

}
