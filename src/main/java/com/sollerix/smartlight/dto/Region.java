package com.sollerix.smartlight.dto;

/**
 * The service region of a user. The ordinal is the position in the region spinner and the name is
 * what User.region stores.
 */
public enum Region {
	SHANG_HAI, AMERICA, EUROPE
}
