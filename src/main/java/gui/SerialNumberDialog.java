/*
 * Checks a product serial of five hyphen-separated parts against the product ID and version read
 * from the SerialNumber settings section. The constructor first computes the sums the check needs,
 * then tries the serial kept in the user properties; if that passes it returns with no window,
 * otherwise buildUi shows the modal dialog, which blocks until it closes. OK joins the five
 * fields, validates them and on success stores the serial for the next start. The last three parts
 * carry 15 digits that are unscrambled by fixed swaps and a digit substitution, then checked
 * arithmetically against the sums.
 */
package gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;

import swing.text.LengthLimitedTextField;
import util.LogPrintStream;

public class SerialNumberDialog extends JDialog implements ActionListener {

	private static String logTag = "SerialNumberDialog";
	public String productId = "";
	public String majorVersion = "";
	public String minorVersion = "";
	/**
	 * Substitution alphabet for applyKeyPermutation; it holds each digit 0 to 9 exactly once,
	 * which the reverse lookup there relies on.
	 */
	private String permutationKey = "5217809346";
	private JButton cancelButton;
	private JButton okButton;
	private JTextField segment1Field;
	private JTextField segment2Field;
	private JTextField segment3Field;
	private JTextField segment4Field;
	private JTextField segment5Field;
	private JLabel hintLabel;

	private JLabel messageLabel;
	/**
	 * Filled by loadProductInfo and added into the expected checksum by validateSerial.
	 */
	private long productSum;
	private long versionSum;
	private long divisor;
	/**
	 * Set true only when validateSerial accepts a serial; only loadProductInfo sets it back to
	 * false.
	 */
	private boolean valid;

	/**
	 * Positions are 1-based: swapChars(s, 1, 8) exchanges indexes 0 and 7.
	 */
	static void swapChars( StringBuffer s, int pos1, int pos2 ) {
		char c = s.charAt( pos2 - 1 );
		s.setCharAt( pos2 - 1, s.charAt( pos1 - 1 ) );
		s.setCharAt( pos1 - 1, c );
	}

	/**
	 * The seven swaps touch fourteen distinct positions and leave position 14 alone, so applying
	 * the method twice restores the input. The buffer needs at least 15 characters.
	 */
	final void permuteChars( StringBuffer s ) {
		swapChars( s, 1, 8 );
		swapChars( s, 2, 9 );
		swapChars( s, 3, 7 );
		swapChars( s, 4, 13 );
		swapChars( s, 5, 12 );
		swapChars( s, 6, 11 );
		swapChars( s, 10, 15 );
	}

	/**
	 * Moves every character one place left and the first one to the end, so 123 becomes 231; an
	 * empty buffer throws.
	 */
	static void rotateLeft( StringBuffer s ) {
		char c1 = s.charAt( 0 );

		for ( int i = 1; i < s.length(); i++ )
			s.setCharAt( i - 1, s.charAt( i ) );
		s.setCharAt( s.length() - 1, c1 );
	}

	/**
	 * The last character is a digit d: the key is first rotated left d times, and that character
	 * itself stays unchanged. Each other digit b becomes key[b] going forward, or the index of b
	 * in the key in reverse, and the key rotates once more after every position, so equal digits
	 * at different positions map differently. Input must be digits only, which validateSerial
	 * checks before calling.
	 */
	final void applyKeyPermutation( StringBuffer s, boolean reverse ) {
		char b1;
		char b2;
		StringBuffer key = new StringBuffer( permutationKey );

		for ( int i = 1; i <= s.charAt( s.length() - 1 ) - 48; i++ )
			rotateLeft( key );

		for ( int i = 0; i < s.length() - 1; i++ ) {

			b1 = (char) ( s.charAt( i ) - 48 );

			if ( reverse ) {
				int j = 0;
				while ( (char) ( key.charAt( j ) - 48 ) != b1 )
					j++;
				b2 = (char) ( 48 + j );
				s.setCharAt( i, b2 );

			} else {
				b2 = key.charAt( b1 );
				s.setCharAt( i, b2 );
			}

			rotateLeft( key );

		}

	}

	/**
	 * Sum of decimal digits: 305 gives 3+0+5 = 8 and 0 gives 0; a negative argument yields
	 * negative digits because Java's remainder keeps the sign. Ten passes cover any int, so the
	 * bound of 31 never ends the loop.
	 */
	static int digitSum( int i ) {
		int res = 0;

		for ( int j = 0; j < 31; j++ ) {
			res += i % 10;
			i /= 10;
			if ( i == 0 )
				break;
		}

		return res;
	}

	/**
	 * Same walk as digitSum but adds squares: 305 gives 9+0+25 = 34.
	 */
	static int digitSquareSum( int i ) {
		int digit;
		int res = 0;

		for ( int j = 0; j < 31; j++ ) {
			digit = i % 10;
			res += digit * digit;
			i /= 10;
			if ( i == 0 )
				break;
		}

		return res;
	}

	/**
	 * productSum weighs each ID character's distance from 'A', squared, by its 1-based position:
	 * AB gives 1*0*0 + 2*1*1 = 2. versionSum adds major digits times their position and minor
	 * digits times ten times theirs: major 2 and minor 1 give 2 + 10 = 12.
	 */
	private void loadProductInfo() {
		productSum = 0;
		valid = false;

		//read in serial info
		productId = AppSettings.settings.getString( "SerialNumber", "ProductID" );
		majorVersion = AppSettings.settings.getString( "SerialNumber", "MajorVer" );
		minorVersion = AppSettings.settings.getString( "SerialNumber", "MinorVer" );

		LogPrintStream.logTagged(logTag, "productcode=" + productId);
		LogPrintStream.logTagged(logTag, "vermajor=" + majorVersion);
		LogPrintStream.logTagged(logTag, "verminor=" + minorVersion);

		for ( int i = 0; i < productId.length(); i++ ) {
			char b = (char) ( productId.charAt( i ) - 65 );
			productSum += ( i + 1 ) * b * b;
		}

		versionSum = 0;

		for ( int i = 0; i < majorVersion.length(); i++ )
			versionSum += ( i + 1 ) * (char) ( majorVersion.charAt( i ) - 48 );

		for ( int i = 0; i < minorVersion.length(); i++ )
			versionSum += 10 * ( i + 1 ) * (char) ( minorVersion.charAt( i ) - 48 );

		divisor = 59;
	}

	/**
	 * Accepts only exactly five parts whose first equals the product ID, whose second equals major
	 * and minor joined (2 and 1 make 21) and whose last three together are 15 digits; any failed
	 * check returns false without touching valid.
	 */
	private boolean validateSerial( String enteredSerial ) {
		long i, j;
		long part;
		long checkSum = 0;
		long chksum1 = 0;
		long chksum2 = 0;
		long localsum;
		StringBuffer enteredSerialB;

		String[] parts = enteredSerial.split( "\\-" );

		if ( parts.length != 5 )
			return false;
		else if ( ! parts[0].equals( productId ) ) {
			return false; // Product Id not matching
		} else if ( ! parts[1].equals( majorVersion + minorVersion ) ) {
			return false; // Version not matching
		} else	enteredSerialB = new StringBuffer( parts[2] + parts[3] + parts[4] );

		if ( enteredSerialB.length() != 15 ) {
			return false;
		} else {

			for ( int k = 0; k < enteredSerialB.length(); k++ ) {
				if ( enteredSerialB.charAt( k ) < '0' || enteredSerialB.charAt( k ) > '9' )
					return false;
			}
		}

		// Swaps first, then the reverse substitution, whose key rotation is driven by the digit
		// that the swap of positions 10 and 15 puts last.
		permuteChars( enteredSerialB );
		applyKeyPermutation( enteredSerialB, true );

		// Nine digits stay below Integer.MAX_VALUE, so the int casts below are exact.
		checkSum = new Long( enteredSerialB.substring( 0, 9 ) );
		i = checkSum;

		part = new Long( enteredSerialB.substring( 9, 15 ) );
		j = part;

		// The six-digit tail must be a multiple of divisor whose quotient equals digitSum plus
		// digitSquareSum of the head plus both sums: with 8, 34, 2 and 12 the quotient must be 56,
		// so the tail must read 003304.
		if ( j % divisor != 0 ) return false;

		checkSum = j / divisor;
		localsum = digitSum( (int) i ) + productSum + versionSum + digitSquareSum( (int) i );

		if ( checkSum != localsum ) return false;

		LogPrintStream.logTagged( logTag, "serial is valid" );
		valid = true;

		return true;
	}

	public final boolean isSerialValid() {
		return valid;
	}

	/**
	 * Because the dialog is modal, setVisible blocks until it is disposed by OK with a valid
	 * serial, by Cancel or by the window's close button.
	 */
	public final void buildUi() {
		this.setModal( true );
		this.setTitle( Localizer.getString("serial_title"));

		final Container contentPane = this.getContentPane();
		contentPane.setLayout( new BoxLayout( contentPane, BoxLayout.Y_AXIS ) );

		JLabel title = new JLabel( Localizer.getString("serial_text"));
		title.setFont( new Font( "SansSerif", Font.BOLD, 16 ) );
		title.setHorizontalAlignment( JLabel.CENTER );
		contentPane.add( wrapPanel( title ), BorderLayout.NORTH );

		JPanel segmentPanel = new JPanel();
		segmentPanel.setLayout( new BoxLayout( segmentPanel, BoxLayout.X_AXIS ) );

		// validateSerial needs segments three to five to hold 15 digits in total.
		this.segment1Field = createSegmentField( 5 );
		this.segment2Field = createSegmentField( 4 );
		this.segment3Field = createSegmentField( 5 );
		this.segment4Field = createSegmentField( 5 );
		this.segment5Field = createSegmentField( 5 );

		segmentPanel.add( this.segment1Field );
		segmentPanel.add( new JLabel( " - " ) );
		segmentPanel.add( this.segment2Field );
		segmentPanel.add( new JLabel( " - " ) );
		segmentPanel.add( this.segment3Field );
		segmentPanel.add( new JLabel( " - " ) );
		segmentPanel.add( this.segment4Field );
		segmentPanel.add( new JLabel( " - " ) );
		segmentPanel.add( this.segment5Field );
		segmentPanel.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );
		contentPane.add( segmentPanel );

		this.cancelButton = new JButton( Localizer.getString("gui_Cancel"));
		this.cancelButton.addActionListener( this );

		this.okButton = new JButton( Localizer.getString("gui_OK"));
		this.okButton.addActionListener( this );

		JPanel buttonPanel = new JPanel( new BorderLayout() );
		buttonPanel = new JPanel();
		buttonPanel.setBorder( BorderFactory.createEmptyBorder( 10, 20, 10, 20 ) );
		buttonPanel.setLayout( new BoxLayout( buttonPanel, BoxLayout.X_AXIS ) );
		buttonPanel.add( this.cancelButton );
		buttonPanel.add( this.okButton );
		messageLabel = new JLabel( "<html><table width=400><tr></tr><tr></tr><tr></tr></table></html>" );
		messageLabel.setForeground( Color.RED.darker() );
		messageLabel.setFont( new Font( "SansSerif", Font.BOLD, 12 ) );
		messageLabel.setHorizontalAlignment( JLabel.CENTER );
		contentPane.add( wrapPanel( messageLabel ) );
		contentPane.add( buttonPanel );
		this.pack();

		this.setLocationRelativeTo( null );  // center dialog
		this.setDefaultCloseOperation( JDialog.DISPOSE_ON_CLOSE );

		this.setVisible( true );
	}

	private static JTextField createSegmentField( int size ) {
		JTextField tf = new LengthLimitedTextField( size );

		return tf;
	}

	/**
	 * The parent is cast to JFrame, so it must be a JFrame or null, as in main.
	 */
	public SerialNumberDialog(Component dialogParent) {
		super((JFrame) dialogParent);

		this.loadProductInfo();

		// A stored serial that passes skips the dialog entirely.
		if ( AppSettings.userProperties.containsKey( "SerialNumber" ) ) {

			String s = AppSettings.userProperties.getProperty("SerialNumber");
			LogPrintStream.logTagged(logTag, "serial number read from file");

			if ( this.validateSerial( s ) ) {
				return;
			}
		}

		this.buildUi();

	}

	private static JPanel wrapPanel( JComponent component ) {
		JPanel panel = new JPanel();

		panel.add( component );

		return panel;
	}

	public final void close() {
		this.dispose();
	}

	private static String toHtml( String s ) {
		return "<html><table width=400><tr><td>" + s + "</td></tr></table></html>";
	}

	@Override
	public void actionPerformed( ActionEvent e ) {
		JButton actionSource = (JButton) e.getSource();
		messageLabel.setText( "" );

		// Cancel quits the whole application instead of returning to the caller; only the window's
		// close button returns with isSerialValid false.
		if ( actionSource.equals( cancelButton ) ) {
			this.close();
			System.exit( 0 );
		}

		// Joined with hyphens in the layout validateSerial splits on.
		String userSerial = this.segment1Field.getText() + "-" + this.segment2Field.getText() + "-"
			+ this.segment3Field.getText() + "-" + this.segment4Field.getText()
			+ "-"
			+ this.segment5Field.getText();
		LogPrintStream.logTagged(logTag, "user entered a serial");
		if ( this.validateSerial( userSerial ) == false ) {
			LogPrintStream.logTagged(logTag, "invalid serial");

			this.messageLabel.setText( toHtml( Localizer.getString("serial_invalid") ) );

			// Packed again so the dialog grows to fit the message.
			this.pack();

		} else {
			LogPrintStream.logTagged(logTag, "valid serial");
			// Stored so the constructor finds and accepts it on the next start.
			AppSettings.userProperties.put( "SerialNumber", userSerial );
			AppSettings.saveUserSettings();
			this.close();
		}
	}

	/**
	 * Standalone check that prints whether a serial was accepted.
	 */
	public static void main( String[] args ) {
		try {
			UIManager.setLookAndFeel( UIManager.getSystemLookAndFeelClassName() );
		} catch ( Exception ex ) {
			ex.printStackTrace();
		}

		JFrame.setDefaultLookAndFeelDecorated( true );

		SerialNumberDialog snDialog = new SerialNumberDialog( null );

		if ( snDialog.isSerialValid() ) {
			System.out.println( "ok" );
		} else {
			System.out.println( "nah!" );
		}
	}
}
