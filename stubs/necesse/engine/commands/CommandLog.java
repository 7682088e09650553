// Stand-in for the game's server API, written from the mod's calls; not the game.
package necesse.engine.commands;

/** Replies of a command typed on the server console: each line is printed. */
public class CommandLog {
    public void add(String line) {
        System.out.println(line);
    }
}
