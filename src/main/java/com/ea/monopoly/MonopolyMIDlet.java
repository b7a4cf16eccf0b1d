/*
 * Runs the application lifecycle. On the first startApp it reads settings line by line from a jar
 * resource into static fields, then builds the canvas and hands it and a new thread to
 * launch.Launcher. Later startApp calls show the canvas again, pauseApp asks it to hide, and
 * destroyApp shuts it down. fail shows an error alert whose dismissal ends the application. Each
 * text line is decoded as UTF-8 through DataInputStream.readUTF.
 */
package com.ea.monopoly;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class MonopolyMIDlet extends MIDlet implements CommandListener
{
    private Display 		display;

	private MonopolyCanvas game;

    /**
     * Appended to the alert message built by fail.
     */
    private String			errorText	= "no error string set";

    private Alert			errorAlert;

	/**
	 * Set in the constructor; openUrl calls platformRequest through it.
	 */
	static MonopolyMIDlet	instance;

	// Read from jar file
	public static String	gameName;

	public static String	vendorName;

	public static String	gameVersion;

	/**
	 * Filled from four raw lines, without the colon parsing used for other values.
	 */
	private static String	menuLabels[]	= new String[4];

	private static String	helpUrl;

	private static String	supportUrl;

	private static String	moreGamesUrl;

    public MonopolyMIDlet()
    {
		instance = this;
    }

    public void startApp()
    {
        // A null display marks the first start, so setup runs only once.
        if( display == null )
        {
			MediaManager.init();
            display = Display.getDisplay( this );

			InputStream is = null;
			try
			{
				// Read settings from /xjoys.txt in the jar file
				is = "".getClass().getResourceAsStream( "/xjoys.txt" );
				// Values sit at fixed line positions, so the reads must stay in this order. Lines
				// read only through parseValue are skipped but keep the position.
				readLine( is ); // Skip the first line
				gameName = parseValue( readLine( is ) );
				vendorName = parseValue( readLine( is ) );

				parseValue( readLine( is ) );
				gameVersion = parseValue( readLine( is ) );
				System.out.println( gameVersion );

				parseValue( readLine( is ) );
				parseValue( readLine( is ) ).equals( "true" );

				// Each label is a whole line, kept exactly as read.
				for( int i = 0; i < menuLabels.length; i++ )
				{
					menuLabels[i] = readLine( is );
				}

				helpUrl = readLine( is );
				supportUrl = readLine( is );
				moreGamesUrl = readLine( is );

				System.out.println( helpUrl );
				System.out.println( supportUrl );
				System.out.println( moreGamesUrl );
			}
			catch( IOException ex )
			{
				ex.printStackTrace();
			}
			finally
			{
				// Runs whether reading succeeded or threw.
				MediaManager.closeStream( is );
			}

			// Created after the settings are read, so the static fields already hold their values.
			game = new MonopolyCanvas( this );
			new launch.Launcher( this, game, new Thread( game ) );
        }
        else if( game != null )
        {
            display = Display.getDisplay( this );
            display.setCurrent( game );
            // On resume the canvas is shown again and asked to leave the pause that pauseApp may
            // have started.
            MonopolyCanvas.requestShow();
        }
    }

    public void pauseApp()
    {
        if( this.game != null )
        {
            MonopolyCanvas.requestHide();
        }
    }

    /**
     * game is cleared so a later call does not shut down again; notifyDestroyed runs in every
     * case.
     */
    public void destroyApp( boolean force )
    {
        if( game != null )
        {
            MonopolyCanvas.shutdown();
            game = null;
        }

        notifyDestroyed();
    }

    public final void setErrorText( String text )
    {
        errorText = text;
    }

    /** Indicate and handle some error
     *
     * @param errorNum	error number. If it's 0, then the application quits, otherwise the error is displayed to
     *            user. */
    public final void fail( int errorNum )
    {
        if( errorNum != 0 )
        {
            errorAlert = new Alert( "Error (" + errorNum + ")", "Reboot your handset then restart the game. Error:"
                    + errorNum + " " + errorText, null, AlertType.ERROR );
            errorAlert.setTimeout( Alert.FOREVER );
            errorAlert.setCommandListener( this );
            display.setCurrent( errorAlert );
        }
        else
        {
            destroyApp( false );
        }
    }

	public void commandAction( Command c, Displayable d )
	{
		if( d == errorAlert && c == Alert.DISMISS_COMMAND )
		{
			destroyApp( false );
		}
	}

	/**
	 * Keeps the text after the first colon, so "key:value" gives "value". A line with no colon is
	 * returned whole, since indexOf gives -1 and +1 makes 0.
	 */
	private static String parseValue( String line )
	{
		return line.substring( line.indexOf( ":" ) +1 );
	}

	/**
	 * Reads bytes up to '\n' and drops every '\r'. A non-empty line is decoded, an empty line
	 * gives "", end of stream with no bytes gives null, and any exception gives "x".
	 */
	private static String readLine( InputStream is ) throws IOException
	{
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int b;
			while( ( ( b = is.read() ) != -1 ) && b != '\n' )
			{
				if( b != '\r' )
				{
					baos.write( b );
				}
			}

			baos.close();
			byte[] lineBytes = baos.toByteArray();
			if( lineBytes.length > 0 )
			{
				return decodeUtf( lineBytes );
			}
			else if( b != -1 )
			{
				return "";
			}
			else
			{
				return null;
			}
		}
		catch( Exception e )
		{
			return "x";
		}
	}

	private static String decodeUtf( final byte[] bytes )
	{
		if( bytes == null )
		{
			return null;
		}

		{
			try
			{
				int len = bytes.length;
				// readUTF expects a two-byte big-endian length first, so a 5-byte line becomes
				// 0x00 0x05 followed by the bytes. Malformed input ends in the catch and returns
				// null.
				byte[] temp = new byte[len + 2];
				temp[0] = (byte) ( len >>> 8 );
				temp[1] = (byte) len;
				System.arraycopy( bytes, 0, temp, 2, len );
				ByteArrayInputStream bais = new ByteArrayInputStream( temp );
				DataInputStream dis = new DataInputStream( bais );
				return dis.readUTF();
			}
			catch( Exception e )
			{
				// Ignore
			}
		}

		return null;
	}

	/**
	 * Exceptions are swallowed and platformRequest's result is not used.
	 */
	public static void openUrl( String url )
	{
		try
		{
			instance.platformRequest( url );
		}
		catch( Exception e )
		{
		}
	}
}
