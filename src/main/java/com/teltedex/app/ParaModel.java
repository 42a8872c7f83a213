/*
 * Holds one decoded controller parameter set as public fields that PubParam reads and fills, plus
 * five 32-byte raw blocks kept for patching before a write.
 */
package com.teltedex.app;

/**
 * Controller parameters as PubParam decodes them, and the raw 32-byte blocks that its writes patch
 * and send back.
 */
public class ParaModel {

	public int phaseShiftValue;
	public int polePairs;
	public int ratedMotorSpeed;

	public int batteryVoltage;
	/**
	 * Decimal values; the tests show 52.0 volts written back as 520 in the raw block.
	 */
	public double maxVoltage;
	public int minVoltage;
	public double undervoltage;
	public int softUnderVoltage;

	public double maxElectric;
	public double minElectric;
	public double maxInputElectric;

	public int acceleration;

	public int sportModePercent;
	public int normalModePercent;
	public int savingModePercent;
	public double busCurrent;
	public double phaseCurrent;
	public int reversingOutputRatio;

	public int para5;
	public int para6;
	public int para9;
	public int para10;
	public int para11;

	/**
	 * Allocated here, so the blocks are never null even before the first read.
	 */
	public byte[] motorParaString = new byte[32];
	public byte[] currentParameterString = new byte[32];
	public byte[] speedParameterString = new byte[32];
	public byte[] speed1cParameterString = new byte[32];
	public byte[] threeGearsParameterString = new byte[32];
}
