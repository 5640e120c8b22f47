/*
 * MIDlet entry point: keeps itself in a static, creates and starts a single GameCanvas on the
 * first startApp only, and has that canvas save everything before destruction.
 */
import javax.microedition.midlet.MIDlet;

public class CMIDlet extends MIDlet {
   public static CMIDlet  instance;
   public static GameCanvas game;
   public static long checksum   = 826366246L;
   
   public CMIDlet ()
   {
      super ();
      System.gc ();
      instance = this;
   }
   
   public void startApp ()
   {
      if( game == null )
      {
         game = new GameCanvas ();
         game.launchCanvas ();
      }
   }
   
   public void pauseApp ()
   {
      game.isHidden = false;
      notifyPaused ();
   }
   
   public void destroyApp (boolean cond)
   {
      game.saveAll ();
      notifyDestroyed ();
   }
}
