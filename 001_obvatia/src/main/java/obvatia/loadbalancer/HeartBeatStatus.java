package obvatia.loadbalancer;

public enum HeartBeatStatus
{
}
