/** Constructed once by the static initialisers of LevelBoard and NameEntry; it holds nothing. */
public final class Bootstrap {
}
