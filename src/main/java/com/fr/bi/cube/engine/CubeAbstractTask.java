/*
 * Base task that gives each instance a random UUID as its id and records when start() and end()
 * run. It serialises the type, the id and those times as epoch milliseconds, and subclasses supply
 * the type.
 */
package com.fr.bi.cube.engine;

import com.fr.json.JSONObject;

import java.util.Date;
import java.util.UUID;

public abstract class CubeAbstractTask implements CubeTask{
    private String name;
    private Date start;
    private Date end;

    public CubeAbstractTask(){
        name = UUID.randomUUID().toString();
    }

    @Override
    public JSONObject createJSON() throws Exception {
        JSONObject jo = new JSONObject();
        jo.put("type", getTaskType());
        jo.put("id", getUUID());
        // Each time is left out of the JSON until start() or end() has been called.
        if(start != null){
            jo.put("start", start.getTime());
        }
        if(end != null){
            jo.put("end", end.getTime());
        }
        return jo;
    }

    @Override
    public void start() {
        start = new Date();
    }

    @Override
    public void end() {
        end = new Date();
    }

    @Override
    public String getUUID() {
        return name;
    }
}
