/*
 * Plain holder for one METAR entry, filled by MetarXmlParser.readMetar from the raw_text,
 * observation_time and station_id elements.
 */
package org.belvovia.altimeterpro.metar;

public class MetarRecord {
	/**
	 * Each field stays null when its element is absent from the METAR element.
	 */
	public String observationTime; 
	public String rawText; 
	public String stationId; 
	
}
