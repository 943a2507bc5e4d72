package result;

/**
 * The outcome an operation reports with its status code.
 */
public class OperationResult {
}
