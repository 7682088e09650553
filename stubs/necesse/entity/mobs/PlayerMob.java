// Stand-in for the game's server API, written from the mod's calls; not the game.
package necesse.entity.mobs;

import necesse.engine.network.server.ServerClient;

/** A player's body in the world: position, movement and hotbar. */
public class PlayerMob {
    public static final float START_SPEED = 35.0F;
    public float x;
    public float y;
    public float dx;
    public float dy;
    public boolean hotbarLocked;
    private float speed = START_SPEED;
    private final ServerClient serverClient;

    public PlayerMob(ServerClient serverClient) {
        this.serverClient = serverClient;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public String getDisplayName() {
        return serverClient.getName();
    }

    public ServerClient getServerClient() {
        return serverClient;
    }
}
