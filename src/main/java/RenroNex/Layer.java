package RenroNex;

//图层基类
public abstract class Layer {
}
