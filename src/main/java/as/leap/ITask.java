package as.leap;

/**
 * One unit of work: a request and the delivery of its result.
 */
public interface ITask {

    /**
     * Runs the work and delivers its result.
     */
    void execute();
}
