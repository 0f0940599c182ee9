package obvatia.loadbalancer;

public enum PlantProcessStatus
{
}
