/**
 * Game rules that stay fixed during play.
 */
public final class Config {
    /**
     * Which attack advances the story when it strikes the chest: 0 plain attacks (startAttack),
     * 1 skills.
     */
    public static int autoAdvance = 0;
}
