-- Seed of the product area (loaded after the schema files).
-- The size "*": the size of the products that have no sizes (PDSizeDefinition.getSizeStarID).
INSERT INTO SIZEDEFINITION (SIZEDEFINITION_ID, CODE, DESCRIPTION, UNFINISHEDLENGTH, USEDFOREMBLEM, SYSTEMUSER_ID, TIMESTAMP)
SELECT 1, '*', 'No size', 'N', 'N', 1, CURRENT_TIMESTAMP FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM SIZEDEFINITION WHERE CODE = '*');
