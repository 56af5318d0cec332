package com.telnorix.perdateenhance.util;

import com.telnorix.perdateenhance.model.Account;
import com.telnorix.perdateenhance.model.Notification;

import java.util.ArrayList;
import java.util.List;

public class ListSortUtil {

    /**
     * Returns a new list with badge count exactly 1 first, then everything else. Each group keeps
     * its input order, and the input list is not modified. Null or empty input gives an empty
     * list.
     */
    public static List<Notification> sortRecordsByFlag(List<Notification> sourceList) {

        List<Notification> resultList;
        if (sourceList != null && sourceList.size() > 0) {
            resultList = new ArrayList<>();
            List<Notification> recordsWithFleg = new ArrayList<>();
            List<Notification> recordsWithoutFleg = new ArrayList<>();

            for (int i = 0; i < sourceList.size(); i++) {
                // Counts of 0, 2 or more all go to the second group.
                if (sourceList.get(i).getBadgeCount() == 1) {
                    recordsWithFleg.add(sourceList.get(i));
                } else {
                    recordsWithoutFleg.add(sourceList.get(i));
                }
            }

            //adding ones with fleg
            for (Notification recordWithFleg : recordsWithFleg) {
                resultList.add(recordWithFleg);
            }

            //adding ones without fleg
            for (Notification recordWithoutFleg : recordsWithoutFleg) {
                resultList.add(recordWithoutFleg);
            }
        } else {
            resultList = new ArrayList<>();
        }

        return resultList;
    }

    /**
     * Same stable partition as above: verified accounts first, then the rest, each in input order.
     * Null or empty input gives an empty list.
     */
    public static List<Account> sortGroupsByEnabled(List<Account> sourceList) {

        List<Account> resultList;
        if (sourceList != null && sourceList.size() > 0) {
            resultList = new ArrayList<>();
            List<Account> activeGroups = new ArrayList<>();
            List<Account> inactiveGroups = new ArrayList<>();

            for (int i = 0; i < sourceList.size(); i++) {
                if (sourceList.get(i).isVerified()) {
                    activeGroups.add(sourceList.get(i));
                } else {
                    inactiveGroups.add(sourceList.get(i));
                }
            }

            //adding active ones
            for (Account recordWithFleg : activeGroups) {
                resultList.add(recordWithFleg);
            }

            //adding inactive ones
            for (Account recordWithoutFleg : inactiveGroups) {
                resultList.add(recordWithoutFleg);
            }
        } else {
            resultList = new ArrayList<>();
        }

        return resultList;
    }
}
