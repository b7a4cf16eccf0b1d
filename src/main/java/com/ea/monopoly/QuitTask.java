package com.ea.monopoly;

import java.io.IOException;

import com.a.net.ActivationCallback;

/**
 * Callback that runs setup step 4 on the owning view when activated.
 */
final class QuitTask implements ActivationCallback 
{
	private final GameView owner;
	
	QuitTask( GameView o )
	{
		owner = o;
	}
	
	public final void execute( ) 
	{
		try 
		{
			owner.runSetup( 4 );
		}
		catch (IOException ioe) 
		{
			// An IOException is only printed; the activation does not report it.
			ioe.printStackTrace( );
		}
	}
}
