package as.leap.internal.database;

/**
 * 数据访问层（DAO本身不应直接被调用，应通过实现类被调用）
 */
public abstract class BaseDao<T extends BaseEntity> {

}
