/*
 * Joins RGB and colour-temperature control, and so brightness too.
 */
package com.sollerix.smartlight.controler;

public interface IRgbCtLedController extends IRgbLedController,ICtLedController{

	
}
