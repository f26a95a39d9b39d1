/*
 * Stand-in for the outside launcher/billing library that wraps the MIDlet. It is not that
 * library: it only runs the game's real start, startApp0123456789, and answers as unpaid.
 */
public class shop implements Runnable
{
  GameMIDlet midlet;

  public shop(GameMIDlet midlet)
  {
    this.midlet = midlet;
  }

  public void run()
  {
    midlet.startApp0123456789();
  }
}
