package obvatia.loadbalancer;

public interface IUpdateFailoverProcess
{
}
