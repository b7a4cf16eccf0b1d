package com.ea.monopoly;

import com.a.net.ActivationCallback;

/**
 * Callback that runs setup step 4 on the owning view when activated.
 */
final class QuitTask implements ActivationCallback 
{
	private final GameView owner;
	
	QuitTask( GameView view )
	{
		owner = view;
	}
	
	public final void onFinished( ) 
	{
		try 
		{
			owner.runSetup( 4 );
		}
		catch (RuntimeException exception) 
		{
			// A runtime exception is only printed; the activation does not report it.
			exception.printStackTrace( );
		}
	}
}
