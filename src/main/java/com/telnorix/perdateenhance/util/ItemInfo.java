/*
 * Mutable holder for one item's name, path and integer position, read and written through plain
 * getters and setters with no checks; until set, name and path are null and position is 0.
 */
package com.telnorix.perdateenhance.util;

public class ItemInfo{

    private String name;

    private String path;

    private int position;
    
    public int getPosition(){
		
		return position;
	}

	public void setPosition(int position){
		
		this.position = position;
	}

    public String getName(){

        return name;
    }

    public void setName(String name){

        this.name = name;
    }

    public String getPath(){

        return path;
    }

    public void setPath(String path){

        this.path = path;
    }
}
