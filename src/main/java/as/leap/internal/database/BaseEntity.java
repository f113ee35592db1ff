/*
 * Empty base type that CampaignEntity and EventEntity extend.
 */
package as.leap.internal.database;

public abstract class BaseEntity {

}
