-- Views over tables of several area files: named to load after every schema file and after
-- zz-functions.sql (the loader runs them in name order), before the seeds.

-- The stock room of the truck of each route control (the truck of the route control's truck
-- code in its plant, else the route's truck): the truck's stock room location and its stock room
-- (PDRouteControl).
CREATE OR REPLACE VIEW V_STOCKROOMPERROUTE AS
SELECT RC.ROUTECONTROL_ID, R.ROUTE_ID, R.ROUTENUMBER, R.PRINTPICKLISTRSC, RC.TRUCKCODE, T.TRUCK_ID,
       SL.STOCKROOM_ID, T.STOCKROOMLOCATION_ID, S.MANAGEDBYBU_ID, S.CODE STOCKROOM_CODE, S.NAME STOCKROOM_NAME
  FROM ROUTECONTROL RC
  JOIN ROUTE R ON R.ROUTE_ID = RC.ROUTE_ID
  LEFT OUTER JOIN TRUCK T ON T.TRUCK_ID = NVL((SELECT MIN(TC.TRUCK_ID) FROM TRUCK TC WHERE TC.CODE = RC.TRUCKCODE AND TC.PLANT_ID = RC.PLANT_ID), R.TRUCK_ID)
  LEFT OUTER JOIN STOCKROOMLOCATION SL ON SL.STOCKROOMLOCATION_ID = T.STOCKROOMLOCATION_ID
  LEFT OUTER JOIN STOCKROOM S ON S.STOCKROOM_ID = SL.STOCKROOM_ID;
