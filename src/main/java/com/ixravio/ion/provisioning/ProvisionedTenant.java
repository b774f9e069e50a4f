package com.ixravio.ion.provisioning;

import java.util.Objects;

/**
 * A tenant (badge) this device is provisioned to, as kept by {@link ProvisionedTenantStore}
 * (Gson model). A tenant whose user has no globalId is a shared (userless) badge.
 */
public class ProvisionedTenant {

   public String tenantId;
   public String tenantDisplay;
   public String tenantLocation;
   public String tenantDomain;
   public String regionId;
   public boolean prod;
   public String idsp;
   public String idspDescription;
   public String adminIdsp;
   public int tenantColor;
   public ProvisionedTenantUser user;

   /**
    * The user a badge was provisioned for.
    */
   public static class ProvisionedTenantUser {
      public String globalId;
      public String username;
      public String firstName;
      public String lastName;
      public String fullName;

      @Override
      public boolean equals(Object o) {
         if (this == o) {
            return true;
         }
         if (o == null || getClass() != o.getClass()) {
            return false;
         }
         ProvisionedTenantUser u = (ProvisionedTenantUser) o;
         return Objects.equals(globalId, u.globalId) && Objects.equals(username, u.username)
                  && Objects.equals(firstName, u.firstName) && Objects.equals(lastName, u.lastName)
                  && Objects.equals(fullName, u.fullName);
      }

      @Override
      public int hashCode() {
         return Objects.hash(globalId, username, firstName, lastName, fullName);
      }
   }

   /**
    * @return the tenant's display name, its id when it has none, or null for no tenant
    */
   public static String getDisplayName(ProvisionedTenant tenant) {
      if (tenant == null) {
         return null;
      }
      return tenant.tenantDisplay != null ? tenant.tenantDisplay : tenant.tenantId;
   }

   /**
    * @return true when no user with a globalId is bound to this badge
    */
   public boolean isSharedTenant() {
      return user == null || user.globalId == null || user.globalId.isEmpty();
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (o == null || getClass() != o.getClass()) {
         return false;
      }
      ProvisionedTenant t = (ProvisionedTenant) o;
      return prod == t.prod && tenantColor == t.tenantColor && Objects.equals(tenantId, t.tenantId)
               && Objects.equals(tenantDisplay, t.tenantDisplay) && Objects.equals(tenantLocation, t.tenantLocation)
               && Objects.equals(tenantDomain, t.tenantDomain) && Objects.equals(regionId, t.regionId)
               && Objects.equals(idsp, t.idsp) && Objects.equals(idspDescription, t.idspDescription)
               && Objects.equals(adminIdsp, t.adminIdsp) && Objects.equals(user, t.user);
   }

   @Override
   public int hashCode() {
      return Objects.hash(tenantId, tenantDisplay, tenantLocation, tenantDomain, regionId, prod, idsp,
               idspDescription, adminIdsp, tenantColor, user);
   }

   @Override
   public String toString() {
      return "ProvisionedTenant{tenantId='" + tenantId + "', regionId='" + regionId + "', prod=" + prod
               + ", idsp='" + idsp + "', shared=" + isSharedTenant() + "}";
   }
}
