import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.Timer;

public class LumLoader extends JFrame implements ActionListener
{
	static final int kMaxFiles = 20;      // support up to this number of files/devices

	int mFileCount;
	short[] mDevType = new short[kMaxFiles];
	String[] mDevName = new String[kMaxFiles];
	String[] mFileName = new String[kMaxFiles];
	short[] mStartDelay = new short[kMaxFiles];
	String[] mFileChoices;
  JComboBox mFileChoice;    // file selection comboBox
  JButton mStartButton;     // button to kick off module firmware download
  JLabel mDeviceTypeLabel;
  JLabel mVersionLabel;
  JTextArea mLog;          // log which displays download process status
  boolean mFileValid;
  FileInputStream mInput;  // input firmware file
  short mDeviceType;       // f/w module designation
  byte[] mVersion = new byte[4];
  int mFileSize;
  short mTotalBlocks;      // total count of data blocks to send
  /**
   * 0 when idle; during a download it holds the index of the next block, starting at 1.
   */
  short mCurrentBlock;     // current data block index for download messages

	static final int kDataPerBlock = 500;

	static final byte kMsgVersions = 5;
	static final byte kMsgLoadModuleDownload = 8;
	static final byte kPassStartCode = (byte) 0xAA;
  
  public static DatagramSocket mSocket;
  
  Timer mStartTimer;
  Timer mBlockTimer;
  Timer mRepeatTimer;
  
  static final int kBlockDelay = 50;   // 50 ms delay between blocks
  
  int mDloadCount;

  private final static String newline = "\n";
  
  /**
   * Kept if CreateSocket fails before choosing an address.
   */
  public static String mBroadcastAddress = "169.254.255.255";

  // constructor - perform all initializations
  public LumLoader ()
  {
 	  super("LumLoader");

 	  mFileValid = false;
  
    mCurrentBlock = 0;

    mDeviceTypeLabel = new JLabel(" Device:");
    mVersionLabel = new JLabel(" Version:");

  	// Must run after the labels exist, because ValidateFile(0) writes to them, and before the
  	// combo box, which is built from mFileChoices.
  	GetConfiguration ();

    // Create button and combobox and panel
    mFileChoice = new JComboBox(mFileChoices);
    mFileChoice.addActionListener(this);
    
    mStartButton = new JButton("Start Download");
    mStartButton.addActionListener(this);

    JPanel buttonPanel = new JPanel();
    buttonPanel.add(mFileChoice);
    buttonPanel.add(mStartButton);

    JPanel infoPanel = new JPanel();
    infoPanel.setLayout(new GridLayout(0, 1));
    infoPanel.add(mDeviceTypeLabel);
    infoPanel.add(mVersionLabel);

    mLog = new JTextArea (10, 40);
    mLog.setMargin(new Insets(5,5,5,5));
    mLog.setEditable(false);
    JScrollPane logScrollPane = new JScrollPane(mLog);

    // Add components to the pane
    JPanel mainPanel = new JPanel();
    mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));

    mainPanel.add(buttonPanel);
    mainPanel.add(infoPanel);
    mainPanel.add(logScrollPane);

    getContentPane().add(mainPanel);

    pack();
    // The frame is shown before CreateSocket so the interface dialog has a visible parent.
    setVisible(true);
 
    // choose the network interface and determine its broadcast address
  	CreateSocket();
    
    // create datagram socket
    try {
    	mSocket = new DatagramSocket();
    } catch (SocketException s) {
    	System.out.println ("Constructor: socket exception" );
    }
    
    // create block timer
    mStartTimer = new Timer (kBlockDelay, this);
    mBlockTimer = new Timer (kBlockDelay, this);
    mRepeatTimer = new Timer (kBlockDelay, this);
    mStartTimer.stop();
    mBlockTimer.stop();
    mRepeatTimer.stop();

    setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
  }   // end of constructor
  
  // choose which network to use, derive its broadcast address, and create a socket
  private void CreateSocket()
  {
  	try {
  	
  		String netList[] = new String [10];
  		InetAddress netAddr[] = new InetAddress [10];
  		int count = 0;
  		
	    Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
	    for (NetworkInterface netIf : Collections.list(nets)) {
	      Enumeration<InetAddress> nadr = netIf.getInetAddresses();
	      for (InetAddress addr : Collections.list(nadr)) {
	      	String sAddr = addr.toString();
	      	// Only addresses with a dot in their text, i.e. IPv4, are offered; the lists hold the
	      	// first 10 of them.
	      	if (sAddr.contains(".") && (count < 10)) {
	      		// substring(1) drops the leading '/' from InetAddress.toString().
	      		netList [count] = netIf.getDisplayName() + ":  (" + sAddr.substring(1) + ")";
	      		netAddr [count] = addr;
	      		count++;
	      	}
	      	
	      }      // end of looping through this NIC's addresses
	    }        // end of looping through the interfaces
	    
	    // determine whether more than one interface is present
	    if (count > 1) {
		    String s = (String) JOptionPane.showInputDialog(
		            this,
		            "Please select a network interface:",
		            "Choose Network",
		            JOptionPane.PLAIN_MESSAGE,
		            null,
		            netList,
		            netList[0]);
		    		
		    		// if the user hasn't hit cancel, find the matching interface
		    		InetAddress a = InetAddress.getByName("255.255.255.255");
		    		if (s != null) {
		    			for (int i=0;  i<count;  i++)
		    				if (s.equals(netList[i])) {
		    					a = netAddr[i];
		    					break;
		    				}		    					
		    		}
		    		
		    		// reconstruct the address to be subnet broadcast, e.g. x.y.255.255
		    		byte[] aRaw = a.getAddress();
		    		aRaw[2] = (byte) 255;
		    		aRaw[3] = (byte) 255;
		    		a = InetAddress.getByAddress(aRaw);
		    		// An address made by getByAddress has no host name, so toString() is
		    		// "/a.b.c.d" and the slash is stripped.
		    		mBroadcastAddress = a.toString().substring(1);
	    }
	    else if (count == 1) {
	    	// reconstruct the broadcast variant of this address
	    	byte[] aRaw = netAddr[0].getAddress();
	    	aRaw[2] = (byte) 255;
	    	aRaw[3] = (byte) 255;
	    	netAddr[0] = InetAddress.getByAddress(aRaw);
	    	mBroadcastAddress = netAddr[0].toString().substring(1);
	    }
	    else {
	    	// no IPv4 interface found, fall back to the global broadcast address
	    	mBroadcastAddress = "255.255.255.255";
	    }
	    
	  	System.out.println ("Selected: " + mBroadcastAddress);
    	// The constructor replaces this unbound socket with a new DatagramSocket right after this
    	// method returns.
    	mSocket = new DatagramSocket(null);
	    
  	} catch (SocketException s) {
    	System.out.println ("CreateSocket: socket exception" );
  	} catch (UnknownHostException u) {
  		System.out.println ("CreateSocket: unknown host exception" );
  	}
	}

	// open and read the configuration file and load the configuration into arrays
	void GetConfiguration ()
	{
			BufferedReader in;
			String configLine;
	
  	// open the configuration file
			File configFile = new File("config.txt");
			
			try {
				in = new BufferedReader(new FileReader(configFile));
			} catch (FileNotFoundException f) {
				System.out.println ("**GetConfiguration - can't open config file!");
				mFileChoices = new String [0];   // an empty device box
				return;
			}
  		
  		// parse the lines of the configuration file
			try {
  			while ((mFileCount < kMaxFiles) && ((configLine = in.readLine()) != null)) {
  			
  				// skip comments and irrelevant lines
  				if ((configLine.length() > 0) && (configLine.charAt(0) != '#')) {
  					
  					StringTokenizer st = new StringTokenizer (configLine);
  					// Each non-comment line needs four whitespace-separated fields: device type,
  					// device name, file name and start delay in seconds.
  					mDevType[mFileCount] = (short) Integer.valueOf(st.nextToken()).intValue();
  					mDevName[mFileCount] = st.nextToken();
  					mFileName[mFileCount] = st.nextToken();
  					mStartDelay[mFileCount] = (short) Integer.valueOf(st.nextToken()).intValue();
  					// At most kMaxFiles entries fit in the arrays; later lines are not read.
  					mFileCount++;
  				}
  			}
  			in.close();
			} catch (IOException i) {
				System.out.println ("**GetConfiguration - i/o exception");
			}
  		
  		// create array of strings for comboBox
  		mFileChoices = new String [mFileCount];
  		
  		for (int i=0;  i<mFileCount;  i++) {
  			mFileChoices [i] = mDevType[i] + "-" + mDevName[i];
  		}
  		
  		if (mFileCount > 0)
  			ValidateFile (0);       // set up f/w file corresponding to the default selection
  }     // end of GetConfiguration

  // respond to UI actions
  public void actionPerformed (ActionEvent e)
  {
  	// determine which control caused this event
  	if (e.getSource() == mFileChoice) {
  		ValidateFile (mFileChoice.getSelectedIndex());
  	}
  	else if (e.getSource() == mStartButton) {
	    // Block 0 means idle, so a second press during a download is ignored.
	    if (mFileValid && (mCurrentBlock == 0))
	    	StartDownload ();
 	  }
  	else if (e.getSource() == mStartTimer) {
  		// Swing timers repeat by default; each handler stops its timer first so every timer fires
  		// once per restart.
  		mStartTimer.stop();
  		SendNextBlock ();
  	}
  	else if (e.getSource() == mBlockTimer) {
  		mBlockTimer.stop();
  		SendNextBlock ();
  	}
  	else if (e.getSource() == mRepeatTimer) {
  		mRepeatTimer.stop();
  		SendFlushMessage();
  	}
  }     // end of actionPerformed
  
  void ValidateFile (int iIndex)
  {
  	// open file and validate it as a good binary download file
  	mFileValid = false;
  	
  	// its own stream, so a download's mInput is left alone
  	FileInputStream input;
  	try {
   		input = new FileInputStream (mFileName[iIndex]);   // input this given file
    } catch (FileNotFoundException f) {
    	System.out.println ("**ValidateFile - can't open file " + mFileName[iIndex]);
    	return;
    }
    
    try {
    	byte[] hdr = new byte [2];
    	input.read(hdr);
    	// A download file must begin with the bytes 0xA0, 6; otherwise mFileValid stays false and
    	// Start does nothing.
    	if ((hdr[0] != (byte) 0xA0) || (hdr[1] != 6)) {
    		System.out.println ("**ValidateFile - invalid LM file: " + mFileName[iIndex] + " " + hdr[0] + " " + hdr[1]);
    		input.close();
    		return;
    	}
    	
    	// These four bytes are kept and copied into the init message by StartDownload, so the
    	// selected file must have passed this check first.
    	input.read(mVersion);   // month, day, year, time
    	// The year byte counts years from 1900.
    	int year = mVersion[2] + 1900;
    	int time = mVersion[3];
    	// The time byte is read unsigned in 6-minute steps: 143 gives 858 minutes, shown as 14:18.
    	int minutes = (time & 0xff) * 6;
    	int hours = minutes / 60;
    	minutes = minutes % 60;

  		mDeviceTypeLabel.setText(" Device:  " + mDevName[iIndex]);
  		mVersionLabel.setText(" Version: " + mVersion[0] + "/" + mVersion[1] + "/" + year + "  " + hours + ":" + minutes);
  		mFileValid = true;

    	input.close();
 
    } catch (IOException i) {
    	System.out.println ("**ValidateFile - i/o exception");
    }
  }   // end of ValidateFile

  // send message to reset node and wait for programming
  void StartDownload ()
  {
    int index = mFileChoice.getSelectedIndex();
    
    // log download initiation
	Date today = new Date();
	DateFormat formatter = DateFormat.getTimeInstance(DateFormat.SHORT, new Locale("en", "US"));
	mLog.append(formatter.format(today) + ": Initiate Download - "  + mDevName[index] + newline);	

	mLog.append("Device resetting, load will commence in " + mStartDelay [index] + " seconds..." + newline);	
    
    // The start delay from config.txt is in seconds, so 8 becomes 8000 ms before the first block.
    mStartTimer.setInitialDelay (mStartDelay[index] * 1000);   // set init delay to seconds
    mDeviceType = mDevType[index];   // every block of this download carries this type
    
    // construct the "init load module" message
    ArtnetMessage msg = new ArtnetMessage((short) 3098, kPassStartCode, (short) 24);
    msg.Add(kMsgVersions);    // cmd
    msg.Add((byte) 1);
    msg.Add((short) 0);       // subnet prefix
    msg.Add((short) 0xFFFF);
    msg.Add((short) 6);
    msg.Add(mDevType[index]);
    for (int i=0;  i<4;  i++)
    	msg.Add(mVersion[i]);           // month, day, year, time
    for (int i=0;  i<11;  i++)
    	msg.Add((byte) 0);
    Send (msg.mBuffer, msg.mSize);

  	try {
	    	mInput = new FileInputStream (mFileName[index]);   // open the binary f/w file for this device
    		// The file is reopened from its first byte, so the header bytes checked in
    		// ValidateFile are sent as block data too.
    		mFileSize = mInput.available();
    		// Counts 500-byte blocks, rounded up, so a 1200-byte file gives 3 blocks (500, 500, 200)
    		// and a 1000-byte file 2.
    		mTotalBlocks = (short) ((mFileSize + kDataPerBlock - 1) / kDataPerBlock);
    		// A non-zero block index marks a download in progress, and SendFlushMessage starts the
    		// start timer only while it is 1.
    		mCurrentBlock = 1;
     } catch (FileNotFoundException f) {
    	System.out.println ("**StartDownload - can't open file(?) " + mFileName[index]);
    	return;          // this would be unexpected
     } catch (IOException i) {
    	System.out.println ("**StartDownload - i/o exception");
     }

  	// send a zero-length flush message after a short delay, which then starts the block download
  	mRepeatTimer.restart();
  }   // end of StartDownload

  // read the next chunk of the binary .LM file and create and send a corresponding message
  void SendNextBlock ()
  {  
    // determine number of bytes to include in this block
    short length = kDataPerBlock;
    // Only the last block is shorter than kDataPerBlock; mFileSize then reaches 0 and ends the
    // chain.
    if (mFileSize < kDataPerBlock)
    	length = (short) mFileSize;
     mFileSize -= length;
     
     // create download data message
     ArtnetMessage msg = new ArtnetMessage((short) 3098, kPassStartCode, (short) (length+12));

    try {
    	
    	if (mCurrentBlock == 1)
        	mLog.append("Download Start" + newline);
	    
		// create the DL message
	    msg.Add(kMsgLoadModuleDownload);
	    msg.Add((byte) mDeviceType);
	    msg.Add((short) 0);
	    msg.Add((short) 0xFFFF);
	    msg.Add((short) (length+4));   // message size == length + 4 (for these words)
	    // Sends the current index, then advances it for the next block.
	    msg.Add(mCurrentBlock++);
	    msg.Add(mTotalBlocks);
	    
	    // copy the bytes from the file to a byte array for insertion in the message
	    byte[] inData = new byte [length];
	    mInput.read(inData);
	    msg.Add(inData, length);
	    
	    Send (msg.mBuffer, msg.mSize);
    } catch (IOException e) {
    	System.err.println ("SendNextBlock:  IO exception");
    }
    
    // if there is more data to send, set a timer to do so, else close file and log status
    if (mFileSize > 0) {
	    // Each block schedules the next one kBlockDelay ms later, so blocks go out about every 50
	    // ms.
	    mBlockTimer.restart();
    }
    else {
	  	Date today = new Date();
		  DateFormat formatter = DateFormat.getTimeInstance(DateFormat.SHORT, new Locale("en", "US"));
		  mLog.append(formatter.format(today) + ": Download Complete - "  + mTotalBlocks + " blocks" + newline);	
	    // Resetting to 0 here means the final flush below does not restart the block sequence.
	    mCurrentBlock = 0;      // indicate idle state
	    
	    try {
	    	mInput.close();
	    } catch (IOException e) {
	    	System.err.println ("SendNextBlock: error closing file");
	    }
	    
  		mRepeatTimer.restart();    // send a final flush message after a short delay
  }
  }   // end of SendNextBlock
  
  // send a zero-length flush message
  void SendFlushMessage ()
  {
  	// construct the flush message
    ArtnetMessage msg = new ArtnetMessage((short) 3098, kPassStartCode, (short) 24);
    msg.Add((byte) 2);
    msg.Add((byte) 0);                      // module type - unimportant
    msg.Add((short) 0);                     // dont care
    msg.Add((short) 0xFFFF);
    msg.Add((short) 0);                     // size
    for (int i=0;  i<16;  i++)
    	msg.Add((byte) 0);
    Send (msg.mBuffer, msg.mSize);
    
  	// if this is the initial download zero-byte repeat, restart the start timer to commence block download
  	if (mCurrentBlock == 1)
  		mStartTimer.restart();
  }   // end of SendFlushMessage
  
  // Post the network message
  public static void Send (byte[] iMsg, int iSize)
  {		
		try
		{
      // 6454 is the standard Art-Net UDP port; every message is broadcast to the chosen address.
      DatagramPacket packet = new DatagramPacket (iMsg, iSize, InetAddress.getByName(mBroadcastAddress), 6454);
	    mSocket.send(packet);			
		} catch (UnknownHostException u) {
			System.out.println ("Send: unknown host");
		} catch (IOException e) {
			System.out.println ("Send: i/o exception");
		}
	}   // end of Send

	public static void main (String args[])
 	{
  	new LumLoader();
  }   // end of main

}    // end of class LumLoader
