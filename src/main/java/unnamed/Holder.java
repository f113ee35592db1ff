/*
 * Mutable single-value box for T; value stays null until setValue.
 */
package unnamed;

public class Holder<T>{

    private T value;
    public Holder(){}

    public void setValue(T value){
        this.value = value;
    }

    public T getValue(){
        return this.value;
    }
}
