package com.sellenor.afriquelive.models;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The songs of a playlist, handed between screens as one Serializable.
 */
public class SongList implements Serializable {
	private static final long serialVersionUID = 1L;

	public ArrayList<Song> songs;
}
