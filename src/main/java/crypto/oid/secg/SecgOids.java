/*
 * Declares OID constants as interface fields: two roots built from dotted strings, constants
 * derived from each root by calling z with a numeric suffix, and two values copied from e_2
 * fields. Interface fields initialise in declaration order, so each root must stay above the
 * constants built from it.
 */
package crypto.oid.secg;

import bl.e_2;

import dk.v_2;

/**
 * Object identifiers under the 1.3.132.0 and 1.3.132.1 arcs.
 */
public interface SecgOids {

	/**
	 * The root of the 1.3.132.0 arc.
	 */
	public static final v_2 secgRoot = new v_2("1.3.132.0");

	/**
	 * Suffixes under secgRoot run from 1 to 10, 15 to 17 and 22 to 39. Numbers 11 to 14 and 18 to
	 * 21 have no constant in this interface.
	 */
	public static final v_2 oidArc1 = secgRoot.z("1");
	public static final v_2 oidArc2 = secgRoot.z("2");
	public static final v_2 oidArc3 = secgRoot.z("3");
	public static final v_2 oidArc4 = secgRoot.z("4");
	public static final v_2 oidArc5 = secgRoot.z("5");
	public static final v_2 oidArc6 = secgRoot.z("6");
	public static final v_2 oidArc7 = secgRoot.z("7");
	public static final v_2 oidArc8 = secgRoot.z("8");
	public static final v_2 oidArc9 = secgRoot.z("9");
	public static final v_2 oidArc10 = secgRoot.z("10");
	public static final v_2 oidArc15 = secgRoot.z("15");
	public static final v_2 oidArc16 = secgRoot.z("16");
	public static final v_2 oidArc17 = secgRoot.z("17");
	public static final v_2 oidArc22 = secgRoot.z("22");
	public static final v_2 oidArc23 = secgRoot.z("23");
	public static final v_2 oidArc24 = secgRoot.z("24");
	public static final v_2 oidArc25 = secgRoot.z("25");
	public static final v_2 oidArc26 = secgRoot.z("26");
	public static final v_2 oidArc27 = secgRoot.z("27");
	public static final v_2 oidArc28 = secgRoot.z("28");
	public static final v_2 oidArc29 = secgRoot.z("29");
	public static final v_2 oidArc30 = secgRoot.z("30");
	public static final v_2 oidArc31 = secgRoot.z("31");
	public static final v_2 oidArc32 = secgRoot.z("32");
	public static final v_2 oidArc33 = secgRoot.z("33");
	public static final v_2 oidArc34 = secgRoot.z("34");
	public static final v_2 oidArc35 = secgRoot.z("35");
	public static final v_2 oidArc36 = secgRoot.z("36");
	public static final v_2 oidArc37 = secgRoot.z("37");
	public static final v_2 oidArc38 = secgRoot.z("38");
	public static final v_2 oidArc39 = secgRoot.z("39");

	/**
	 * Unlike its neighbours, this one is not built from secgRoot. It holds whatever e_2.p0 holds
	 * once e_2 is initialised.
	 */
	public static final v_2 oidArc40 = e_2.p0;

	/**
	 * Likewise copied from e_2.v0 rather than derived from secgRoot.
	 */
	public static final v_2 oidArc41 = e_2.v0;

	/**
	 * The root of the 1.3.132.1 arc.
	 */
	public static final v_2 secgRootArc = new v_2("1.3.132.1");

	/**
	 * Constants under secgRootArc use two-part suffixes in the families 11, 14, 15 and 16, each
	 * running from 0 to 3. Names such as oidArc15_0 belong to this root and are distinct from
	 * oidArc15 under secgRoot.
	 */
	public static final v_2 oidArc11_0 = secgRootArc.z("11.0");
	
	public static final v_2 oidArc11_1 = secgRootArc.z("11.1");
	
	public static final v_2 oidArc11_2 = secgRootArc.z("11.2");
	
	public static final v_2 oidArc11_3 = secgRootArc.z("11.3");

	public static final v_2 oidArc14_0 = secgRootArc.z("14.0");
	
	public static final v_2 oidArc14_1 = secgRootArc.z("14.1");
	
	public static final v_2 oidArc14_2 = secgRootArc.z("14.2");
	
	public static final v_2 oidArc14_3 = secgRootArc.z("14.3");

	public static final v_2 oidArc15_0 = secgRootArc.z("15.0");
	
	public static final v_2 oidArc15_1 = secgRootArc.z("15.1");
	
	public static final v_2 oidArc15_2 = secgRootArc.z("15.2");
	
	public static final v_2 oidArc15_3 = secgRootArc.z("15.3");

	public static final v_2 oidArc16_0 = secgRootArc.z("16.0");
	
	public static final v_2 oidArc16_1 = secgRootArc.z("16.1");
	
	public static final v_2 oidArc16_2 = secgRootArc.z("16.2");
	
	public static final v_2 oidArc16_3 = secgRootArc.z("16.3");
}
