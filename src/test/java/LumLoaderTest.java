/*
 * Drives the LumLoader window end to end: each test writes .LM files and config.txt, binds UDP
 * port 6454 to catch what the loader sends, and starts it while a helper thread answers any
 * interface dialog with the loopback entry. Swing actions run through invokeAndWait, so each
 * finishes on the event thread before the test checks state or reads packets. Received packets are
 * decoded by fixed offsets: byte 18 holds the message kind, then big-endian words follow.
 */
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// runs in surefire's working folder under target/, where it writes config.txt and the .LM files
public class LumLoaderTest
{
  LumLoader mLoader;
  DatagramSocket mListener;   // stands where the devices would, on the Art-Net port

  @Before
  public void StartAsMainDoes () throws Exception
  {
    WriteFile("good.LM", 1200, (byte) 0xA0);
    WriteFile("bad.LM", 1200, (byte) 0x12);
    WriteFile("even.LM", 1000, (byte) 0xA0);
    Files.write(Paths.get("config.txt"), ("# type name file delay\n"
        + "3 Good good.LM 1\n4 Bad bad.LM 1\n5 Gone gone.LM 1\n6 Even even.LM 1\n").getBytes());
    // Bound before the loader starts, so any packet it broadcasts is queued here rather than lost.
    mListener = new DatagramSocket(6454);
    mListener.setSoTimeout(5000);
    mLoader = Start();
  }

  static LumLoader Start () throws Exception
  {
    // The helper starts first so that a dialog shown while the constructor runs gets answered;
    // interrupting it afterwards ends its polling loop through the InterruptedException caught in
    // ChooseLoopback.
    Thread answer = new Thread(LumLoaderTest::ChooseLoopback);
    answer.start();
    LumLoader loader = new LumLoader();
    answer.interrupt();
    // nothing may leave this machine
    assertEquals("127.0.255.255", LumLoader.mBroadcastAddress);
    return loader;
  }

  @After
  public void Close () throws Exception
  {
    OnEdt(() -> mLoader.dispose());
    mListener.close();
  }

  @Test
  public void StartFillsBoxAndShowsFirstDevice () throws Exception
  {
    assertTrue(mLoader.isShowing());
    assertEquals(4, mLoader.mFileChoice.getItemCount());
    assertEquals("3-Good", mLoader.mFileChoice.getItemAt(0));
    assertEquals("6-Even", mLoader.mFileChoice.getItemAt(3));
    assertTrue(mLoader.mFileValid);
    assertEquals(" Device:  Good", mLoader.mDeviceTypeLabel.getText());
    assertEquals(" Version: 3/14/2026  14:18", mLoader.mVersionLabel.getText());

    // a config.txt with no entries, then none at all: the window comes up with an empty box
    for (String config : new String[] {"# none\n", null}) {
      // Each pass replaces the window: dispose the current one, rewrite or delete config.txt, then
      // start a new loader that reads it.
      OnEdt(() -> mLoader.dispose());
      if (config != null)
        Files.write(Paths.get("config.txt"), config.getBytes());
      else
        Files.delete(Paths.get("config.txt"));
      mLoader = Start();
      assertTrue(mLoader.isShowing());
      assertEquals(0, mLoader.mFileChoice.getItemCount());
      assertFalse(mLoader.mFileValid);
    }
  }

  @Test
  public void ChoosingWrongOrMissingFileLeavesStartIdle () throws Exception
  {
    OnEdt(() -> mLoader.mFileChoice.setSelectedIndex(3));
    assertTrue(mLoader.mFileValid);
    assertEquals(" Device:  Even", mLoader.mDeviceTypeLabel.getText());

    // Index 1 is Bad, whose file starts with 0x12 instead of 0xA0, and index 2 is Gone, whose file
    // was never written; clicking Start on either must send nothing.
    for (int index : new int[] {1, 2}) {
      OnEdt(() -> mLoader.mFileChoice.setSelectedIndex(index));
      assertFalse(mLoader.mFileValid);
      OnEdt(() -> mLoader.mStartButton.doClick());
    }
    // Only silence is expected here, so a shorter wait keeps the test quick; the timeout exception
    // is the passing outcome.
    mListener.setSoTimeout(500);
    try {
      mListener.receive(new DatagramPacket(new byte[600], 600));
      fail("Start sent a message for an invalid file");
    } catch (SocketTimeoutException e) {
    }
  }

  @Test
  public void DownloadSendsInitFlushBlocksAndFinalFlush () throws Exception
  {
    // good.LM has 1200 bytes, so it arrives as blocks of 500, 500 and 200; even.LM has 1000,
    // exactly two blocks.
    CheckDownload(0, "good.LM", 3, -1);
    CheckDownload(3, "even.LM", 2, -1);   // a whole multiple of 500 bytes
    CheckDownload(0, "good.LM", 3, 3);    // another device chosen during the start delay
  }

  // iChooseDuring, unless -1, is the device chosen in the box once the first flush is in
  void CheckDownload (int iIndex, String iFile, int iBlocks, int iChooseDuring) throws Exception
  {
    OnEdt(() -> mLoader.mFileChoice.setSelectedIndex(iIndex));
    OnEdt(() -> mLoader.mStartButton.doClick());
    // If this second click started another download, the exact packet sequence read below would no
    // longer match and the checks would fail.
    OnEdt(() -> mLoader.mStartButton.doClick());   // during the start delay: ignored

    byte[] init = Receive();
    // The init message is the 18-byte header plus 25 bytes; bytes 26-27 carry the device type and
    // 28-31 repeat bytes 2-5 of the file's header.
    assertEquals(18 + 25, init.length);
    assertEquals(5, init[18]);
    assertEquals(mLoader.mDevType[iIndex], Word(init, 26));
    assertArrayEquals(new byte[] {3, 14, 126, (byte) 143}, Arrays.copyOfRange(init, 28, 32));
    assertEquals(2, Receive()[18]);
    if (iChooseDuring != -1)
      OnEdt(() -> mLoader.mFileChoice.setSelectedIndex(iChooseDuring));

    ByteArrayOutputStream data = new ByteArrayOutputStream();
    // Each block carries the device type in byte 19, its 1-based number at 26 and the total count
    // at 28; its data starts at byte 30 and is gathered to compare with the whole file.
    for (int i = 1; i <= iBlocks; i++) {
      byte[] block = Receive();
      assertEquals(8, block[18]);
      assertEquals(mLoader.mDevType[iIndex], block[19]);
      assertEquals(i, Word(block, 26));
      assertEquals(iBlocks, Word(block, 28));
      data.write(block, 30, block.length - 30);
    }
    assertArrayEquals(Files.readAllBytes(Paths.get(iFile)), data.toByteArray());
    assertEquals(2, Receive()[18]);

    String log = mLoader.mLog.getText();
    assertTrue(log, log.contains("Initiate Download - " + mLoader.mDevName[iIndex]));
    assertTrue(log, log.contains("Download Start"));
    assertTrue(log, log.contains("Download Complete - " + iBlocks + " blocks"));
  }

  byte[] Receive () throws Exception
  {
    DatagramPacket packet = new DatagramPacket(new byte[600], 600);
    mListener.receive(packet);
    return Arrays.copyOf(packet.getData(), packet.getLength());
  }

  static int Word (byte[] iData, int iAt)
  {
    // Masking with 0xff stops sign extension, so bytes 0x12, 0x34 give 0x1234 and a byte of (byte)
    // 143 counts as 143, not -113.
    return ((iData[iAt] & 0xff) << 8) | (iData[iAt + 1] & 0xff);
  }

  // a .LM file: the first header byte, 6, version 3/14/2026 14:18, then counting bytes
  static void WriteFile (String iName, int iSize, byte iFirst) throws Exception
  {
    byte[] data = new byte[iSize];
    for (int i = 0; i < iSize; i++)
      data[i] = (byte) i;
    byte[] header = {iFirst, 6, 3, 14, 126, (byte) 143};
    System.arraycopy(header, 0, data, 0, header.length);
    Files.write(Paths.get(iName), data);
  }

  static void OnEdt (Runnable iRun) throws Exception
  {
    SwingUtilities.invokeAndWait(iRun);
  }

  // answer the interface dialog, if one comes, with the loopback entry
  static void ChooseLoopback ()
  {
    try {
      // Polls every 50 ms on the event thread: in each showing dialog, selects the combo entry
      // starting with "lo:" and clicks OK, until Start interrupts the thread.
      while (true) {
        OnEdt(() -> {
          for (Window w : Window.getWindows())
            if (w instanceof JDialog && w.isShowing()) {
              List<Component> all = new ArrayList<>();
              Collect(w, all);
              for (Component c : all)
                if (c instanceof JComboBox) {
                  JComboBox<?> box = (JComboBox<?>) c;
                  for (int i = 0; i < box.getItemCount(); i++)
                    if (String.valueOf(box.getItemAt(i)).startsWith("lo:"))
                      box.setSelectedIndex(i);
                }
              for (Component c : all)
                if (c instanceof JButton && "OK".equals(((JButton) c).getText()))
                  ((JButton) c).doClick();
            }
        });
        Thread.sleep(50);
      }
    } catch (InterruptedException e) {
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  static void Collect (Container iParent, List<Component> iAll)
  {
    // Depth-first, so nested combo boxes and buttons are found too.
    for (Component c : iParent.getComponents()) {
      iAll.add(c);
      if (c instanceof Container)
        Collect((Container) c, iAll);
    }
  }
}
