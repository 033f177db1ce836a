package com.valsaro.pr.eventcollector.models;

import androidx.room.Dao;

import java.util.List;

/**
 * Access to the EventReference table of the event collector database; EventDao_Impl holds the SQL.
 */
@Dao
public interface EventDao {
    long insertEvent(EventReference event);

    void deleteEvent(EventReference event);

    void updateEvent(EventReference event);

    void deleteEvents(List<EventReference> events);

    void nukeTable();

    EventReference findEventUsingFilter(String filter);

    EventReference findEventById(long id);

    EventReference[] loadEventsOlderThan(long inputDate, long numberOfRows);

    EventReference[] loadEventsByFilterPriorityTime(String filterP, long numberP, long numberOfRows);

    EventReference[] loadEventsStringEventOlderThan(long inputDate, long numRows);

    EventReference[] loadEvents(String filterP, long numberOfRows);

    EventReference[] loadEventsOldestEventsToLimit(String filterS, long numberP);

    EventReference[] loadJSONEvents(String filterP, long numberOfRows);

    EventReference[] loadRemovalCandidatesEvents(String filterS, long inputDate, long numberP);

    int countObservabilityEvents();

    int agedNonObservabilityEvents(long inputDate);

    int nonObservabilityEvents();

    int countForegroundEvents();

    int countOfAllEvents();

    List<EventReference> selectAllEvents();

    int countEventsOfType(String filterP);

    int countEventsOfTypeWithEnvelope(String filter);

    int countEventsOfTypeNoEnvelope(String filter);
}
