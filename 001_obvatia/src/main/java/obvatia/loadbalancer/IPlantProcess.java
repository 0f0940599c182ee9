package obvatia.loadbalancer;

public interface IPlantProcess
{
}
