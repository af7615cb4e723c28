package org.belvovia.altimeterpro.metar;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Simple class for parsing METAR strings.
 * Relies on regex so its fragile.
 * 
 *
 */
public class MetarParser {


	/**
	 * Parse out the pressure from a Metar string.
	 * @param metar
	 * @return The pressure or -1 if you could not parse out the pressure.
	 */
	public static float parsePressure(String metar){
		float pressure = -1;
		
		// An empty group matches none of the prefixes below, so the result stays -1.
		String pressureGroup = extractPressureGroup(metar);
		// Malformed groups are caught below and leave the result at -1.
		try{
			if(pressureGroup.startsWith("Q")){
				//Pressure is in hPa
				pressure = Integer.parseInt(pressureGroup.substring(1));
			} else if(pressureGroup.startsWith("A")){
				//Pressure is in inHg
				float inches = Integer.parseInt(pressureGroup.substring(1,3));
				float hundredths = Integer.parseInt(pressureGroup.substring(3,5));
				// Example: A2992 gives 29 + 0.92 = 29.92 inHg, times 33.8639 is about 1013.2 hPa.
				pressure = (inches + (hundredths/100.0f)) * 33.8639f;
			} else if(pressureGroup.startsWith("SLPNO")){
				//No usable Sea-Level Pressure
			} else if(pressureGroup.startsWith("SLP")){
				//Sea-Level Pressure
				int slp = Integer.parseInt(pressureGroup.substring(3));
				//Guess the missing leading digits
				if(slp < 500){
				   // Example: SLP132 gives 13.2 + 1000 = 1013.2 hPa.
				   pressure = slp/10.0f + 1000;
				} else{
				   // Example: SLP982 gives 98.2 + 900 = 998.2 hPa.
				   pressure = slp/10.0f + 900;
				}
			}
		} catch (IndexOutOfBoundsException iobe ){
		} catch (NumberFormatException nfe){
		}
		return pressure;
	}
	
	/**
	 * Find the first occurance of the pressure group.
	 * If pressure group not found an empty string will be returned.
	 * @param metar
	 * @param type 0 Finds Q pressure group. 1 Finds A pressure group. 2 Finds Sea-Level Pressure pressure group (SLP)
	 */
	private static String findPressureGroup(String metar, int type){
		String pressureGroup = "";
		Pattern pressureGroupPattern = null;
		// type must be 0, 1 or 2; any other value leaves the pattern null.
		switch(type){
		   case 0:
			   // Each pattern requires a leading whitespace, which callers trim off.
			   pressureGroupPattern = Pattern.compile("\\sQ\\d{3,4}");
			   break;
		   case 1:
			   pressureGroupPattern = Pattern.compile("\\sA\\d{4}");
			   break;
		   case 2:
			   pressureGroupPattern = Pattern.compile("\\sSLP\\d{3}");
			   break;
		}
		Matcher pressureGroupMather = pressureGroupPattern.matcher(metar);
		if(pressureGroupMather.find()){
			pressureGroup = pressureGroupMather.group();
		}
		return pressureGroup;
	}
	
	/**
	 * Parse out the temperature from a METAR string.
	 * @param metar
	 * @return The temperature or 999 if there is no temp group.
	 */
	public static int parseTemperature(String metar){
		int temp = 999;
		String tempGroup = findTempGroup(metar);
		if(!"".equals(tempGroup)){
			//Temps M means its negative
			if(tempGroup.startsWith("M")){
				// Example: M05/M10 gives -5; only the temperature is read, never the dew point.
				temp = - Integer.parseInt(tempGroup.substring(1,3));
			} else{
				temp = Integer.parseInt(tempGroup.substring(0,2));
			}
		}
		return temp;
	}
	
	/**
	 * Q wins over A and A over SLP, regardless of their order in the text.
	 */
	private static String extractPressureGroup(String metar){
		/*
		 * Altimeter settings in hPa are expressed with a leading Q.
		 * Settings in inches of mercury (Hg) are expressed with a leading A,
		 * written without the decimal point.
		 */
		String p1 = findPressureGroup(metar, 0);
		//If we cannot find the Q pressure group then look for the A pressure group instead
		if(!"".equals(p1)){
			return p1.trim();
		}
		p1 = findPressureGroup(metar, 1);
		//If we cannot find the A pressure group then look for the SLP pressure group instead
		if(!"".equals(p1)){
			return p1.trim();
		} else{
			return findPressureGroup(metar, 2).trim();
		}
	}
	
	private static String findTempGroup(String metar){
		Pattern tempGroupPattern = Pattern.compile("\\sM?\\d{2}/M?\\d{2}");
		Matcher tempGroupMather = tempGroupPattern.matcher(metar);
		String tempGroup = "";
		if(tempGroupMather.find()){
			tempGroup = tempGroupMather.group();
		}
		return tempGroup.trim();
	}
}
