package com.telnorix.perdateenhance.model;

/**
 * An online user shown by OnlineUserAdapter2: venue and host form the name, description is the
 * address, endTime the news line, startTime the avatar URL, capacity the VIP level,
 * durationMinutes the online flag (1 online) and category the gender ("1" male).
 */
public class Event {

    private String venue;

    private String host;

    private String description;

    private String endTime;

    private String startTime;

    private int capacity;

    private int durationMinutes;

    private String category;

    public String getVenue() {
        return venue;
    }

    public String getHost() {
        return host;
    }

    public String getDescription() {
        return description;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getStartTime() {
        return startTime;
    }

    public int getCapacity() {
        return capacity;
    }

    public int getDurationMinutes() {
        return durationMinutes;
    }

    public String getCategory() {
        return category;
    }
}
