package jpos.custorder;

/**
 * A kind of parcel used for an order (a box or satchel size) and how many of it. Sizes in cm,
 * weight in kg.
 */
public class Pack
{
    private String alternativeName;
    private int count;
    private double weight;
    private double length;
    private double width;
    private double depth;

    /**
     * @param alternativeName the carrier's packaging type (e.g. "BOX", "SATCHEL")
     */
    public Pack(String alternativeName, int count, double weight, double length, double width, double depth)
    {
        this.alternativeName = alternativeName;
        this.count = count;
        this.weight = weight;
        this.length = length;
        this.width = width;
        this.depth = depth;
    }

    public String getAlternativeName() { return alternativeName; }
    public int getCount() { return count; }
    public double getWeight() { return weight; }
    public double getLength() { return length; }
    public double getWidth() { return width; }
    public double getDepth() { return depth; }
}
