// Stand-in for the host platform: raised when the report's filter search is pressed.
package kd.bos.form.events;

public class FilterContainerSearchClickArgs {
}
