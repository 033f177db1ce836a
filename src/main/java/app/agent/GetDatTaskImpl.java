package app.agent;

/**
 * The usage statistics store StoreFactory builds.
 */
public class GetDatTaskImpl implements GetDatTask {
}
