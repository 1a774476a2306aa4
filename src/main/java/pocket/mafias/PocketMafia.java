package pocket.mafias;

public class PocketMafia {

	// False when the process starts; set once the splash has ended, cleared on exit.
	public static boolean normal = false;
}
