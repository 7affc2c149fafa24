/*
 * Contract that maps a heartbeat tag to a result, with an enum pairing each result with an int
 * from 0 to 3.
 */
package heartbeat;

public interface HeartBeatChecker
{
    HeartBeatResult getHeartBeatCode(String heartBeatTag);

       enum HeartBeatResult
    {
        NONE(0),
        SDK(1),
        GLOBAL(2),
        COMBINED(3);

        private final int value;


        HeartBeatResult(int value)
        {
            this.value = value;
        }


        public int getValue()
        {
            return value;
        }
    }
}
